/*
 * A FIFO of IoCtrlPacket copies kept in an ArrayList: add appends a copy, peek reads the head, and
 * removeFirst drops it. There is no synchronization in the class, and AVAPIs takes commandLock or
 * recvLock around each use.
 */
package com.eltavo.StkCamSDK;

import java.util.ArrayList;

public final class PacketQueue
{
  public ArrayList packets = null;

  public PacketQueue()
  {
    this.packets = new ArrayList<>();
  }

  public final void removeFirst()
  {
    // Removing from an empty list does nothing, so a peek then removeFirst pair is harmless on an
    // empty queue.
    if (this.packets.size() > 0)
      this.packets.remove(0);
  }

  public final boolean add(byte[] data, int length, int type)
  {
    IoCtrlPacket packet = new IoCtrlPacket(length, type);
    // Copies exactly length bytes, so data must hold at least that many. The caller keeps
    // ownership of data.
    System.arraycopy(data, 0, packet.buffer, 0, length);
    this.packets.add(packet);
    return true;
  }

  public final IoCtrlPacket peek()
  {
    if (this.packets.size() > 0)
      return (IoCtrlPacket)this.packets.get(0);
    return null;
  }

  public final class IoCtrlPacket
  {
    public byte[] buffer = null;
    public int length = 0;
    public int type = 0;

    public IoCtrlPacket(int length, int type)
    {
      this.buffer = new byte[length];
      this.length = length;
      this.type = type;
    }
  }
}
