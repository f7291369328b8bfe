/*
 * Talks to a camera device over TCP sockets. A command connection carries file-list, download and
 * thumbnail requests. A second media connection carries stream control: MediaThread owns it in TCP
 * mode, ControlThread owns it in UDP mode alongside a StreamReceiver. Each background job runs on
 * its own inner Thread that a start method creates and the matching stop method ends by setting a
 * flag and joining. Every command-socket user goes through sendCommand and clears commandBusy
 * after reading its reply, so only one request is outstanding at a time. Results go back as
 * Android Messages on handler, and the fileMap built by the list thread is the lookup table for
 * download, playback and thumbnail requests.
 */
package com.eltavo.StkCamSDK;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltavo.log.Logger;
import com.eltavo.avi.AviWriter;
import com.eltavo.avi.MovFileWriter;
import com.eltavo.avi.AviStructs.AviHeader;
import com.eltavo.avi.AviStructs.AviRoot;
import com.eltavo.avi.AviStructs.ChunkHeader;
import com.eltavo.avi.AviStructs.FrameIndex;
import com.eltavo.avi.AviStructs.WriterState;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

public final class CameraClient
{
	/**
	 * Static, so it is shared by every instance. configure overwrites it with "UDP", and
	 * startStream, stopStream, pauseStream and resumeStream all branch on it, so TCP mode only
	 * lasts until configure has run.
	 */
	public static String protocol = "TCP";    //UDP or TCP
	private final String logTag = "StkCamSDK__Camera:";

	public int counter = 0;
	public int deinitialized = 0;

	/**
	 * Port is kept as text and parsed at each connect, so a non-numeric value shows up as a
	 * NumberFormatException inside the connecting thread's catch.
	 */
	private String host, port;
	/**
	 * When false, the file-list parser drops every record whose flag byte is not '0' or '1'
	 * instead of reading it as a long-name record.
	 */
	private boolean longNameSupported = true;

	/**
	 * The command connection is opened by CommandThread and closed by stopCommand; the list,
	 * download and thumbnail threads also read and write it through sendCommand.
	 */
	private Socket commandSocket;
	private DataInputStream commandIn;
	private DataOutputStream commandOut;

	/**
	 * The media connection is opened by MediaThread in TCP mode or by ControlThread in UDP mode,
	 * and released by closeMediaSocket.
	 */
	private Socket mediaSocket;
	private DataInputStream mediaIn;
	private DataOutputStream mediaOut;

	/**
	 * Every result message (file list, thumbnail, download progress and outcome) is obtained from
	 * or sent through this handler without a null check, so it must be set before those threads
	 * start.
	 */
	public Handler handler;

	/**
	 * videoLock and dataLock are only passed on to StreamReceiver here; commandLock guards
	 * sendQueue, recvLock guards recvQueue and pendingLock guards pendingThumbs.
	 */
	public Object videoLock = new Object();
	public Object dataLock = new Object();
	public Object commandLock = new Object();
	public Object recvLock = new Object();
	public Object pendingLock = new Object();
	/**
	 * Maps each file name to its SFileInfo. FileListThread replaces it, and startDownload,
	 * startPlayback and ThumbnailThread read it without a lock, so a list must have been fetched
	 * first.
	 */
	public HashMap fileMap;

	/**
	 * Set by startPlayback and read by sendPlaybackRequest to choose between the short-name and
	 * long-name request layouts.
	 */
	private AVIOCTRLDEFs.SFileInfo currentFile;

	/**
	 * CommandThread takes packets from sendQueue one at a time and adds each complete reply to
	 * recvQueue.
	 */
	public PacketQueue sendQueue;
	public PacketQueue recvQueue;

	public FrameQueue dataQueue;
	public FrameQueue videoQueue;
	/**
	 * saveSnapshot returns -1 while this is null.
	 */
	public FrameQueue.Frame snapshot;

	/**
	 * Set to 1 when sendCommand writes a request and set back to 0 by the same thread once it has
	 * read the reply. It is volatile so the clear made on one thread is seen by sendCommand
	 * callers on the others.
	 */
	public volatile int commandBusy = 0;

	/**
	 * FIFO of file names waiting for a thumbnail. ThumbnailThread takes names from index 0, and a
	 * first decode failure appends the same name again.
	 */
	private ArrayList pendingThumbs = new ArrayList();
	private StreamReceiver udpReceiver = null;

	public boolean connected = false;
	public boolean recording = false;
	/**
	 * Wall-clock milliseconds set by startRecording. stopRecording multiplies the elapsed
	 * milliseconds by 1000 before handing them to the writer, which gives microseconds.
	 */
	public long startTime = 0;

	public String userName = "";
	public String password = "";
	public String deviceId = "";

	public boolean ready = false;
	/**
	 * 0 means AviWriter and any other value means MovFileWriter, the same branch used in
	 * startRecording and stopRecording.
	 */
	public int recordFileType = 1;

	public AviWriter aviRecorder = new AviWriter();
	public MovFileWriter movRecorder = new MovFileWriter();

	/**
	 * Passed to the recorder's finish method when recording stops.
	 */
	public int width = 0;
	public int height = 0;

	private MediaThread mediaThread = null;
	private CommandThread commandThread = null;
	private FileListThread fileListThread = null;
	private ThumbnailThread thumbnailThread = null;
	private DownloadThread downloadThread = null;
	private ControlThread controlThread = null;

	public int stallLevel = 0;
	private String udpPort;
	private String currentFileName = "";

	/**
	 * playbackResult is the handoff between requestPlayback, which sets it to -1 on the caller's
	 * thread and polls it, and sendPlaybackRequest on the control thread, which overwrites it with
	 * the device reply.
	 */
	private int deviceStatus = 0;
	private int playbackResult = 0;
	private int playbackSeek = 0;

	/**
	 * These are static, so all instances share one partial file and one pair of byte counts.
	 * startDownload sets them before DownloadThread starts, and the thread advances
	 * downloadedBytes as chunks are written.
	 */
	private static File tmpFile;
	private static long downloadedBytes = 0;
	private static long totalBytes = 0;

    /**
     * Switches the whole class to UDP mode, stores the endpoint and creates the four queues. The
     * streaming and command threads use these queues, so this must run before them.
     */
    public void configure(String hostIp, String hostPort, String udpPort)
    {
    	CameraClient.protocol = "UDP";

        host = hostIp;
        port = hostPort;
        this.udpPort = udpPort;

        dataQueue = new FrameQueue();
        videoQueue = new FrameQueue();

        sendQueue = new PacketQueue();
        recvQueue = new PacketQueue();
    }

    public final boolean isRecording()
    {
    	return recording;
    }

    /**
     * In TCP mode it starts a MediaThread only if none exists. In UDP mode it always replaces the
     * receiver, so a repeated call restarts reception, but it starts the control thread only once.
     * It returns 0 on every path.
     */
    public final int startStream()
    {
    	if(protocol.equals("TCP")) {
			if(mediaThread == null) {
				mediaThread = new MediaThread();
				mediaThread.setPriority(Thread.NORM_PRIORITY);
				mediaThread.start();
			}
		} else {
			if(udpReceiver != null) {
				udpReceiver.stop();
				udpReceiver = null;
			}

			// udpPort must be numeric text; otherwise parseInt throws here on the caller's thread,
			// not inside a worker.
			udpReceiver = new StreamReceiver(Integer.parseInt(udpPort), videoQueue, dataQueue, videoLock, dataLock, this);
			udpReceiver.start();

			if(controlThread == null) {
				controlThread = new ControlThread();
				controlThread.start();
			}
		}
		return 0;
    }
    
    /**
     * Checks the save path, looks the name up in fileMap and resumes into a temp file named after
     * the file and its size. It returns an AV_ER code on failure, or 0 once the thread has
     * started.
     */
    public final int startDownload(String savePath)
    {
    	// extract file name from savePath
    	String[] arr = savePath.split("/");

    	// A path without '/' yields a single element and returns AV_ER_INVALID_ARG. For example,
    	// "/sdcard/DCIM/A.AVI" splits into four parts, giving fileName "A.AVI" and path
    	// "/sdcard/DCIM/".
    	if(arr.length > 1) {
    		String fileName = arr[arr.length - 1];
    		String path = savePath.substring(0, savePath.length() - fileName.length());

            // first, test if file path exists
        	File fp=new File(path);
			boolean bExist = fp.exists();
			if(!bExist) {
				return AVAPIs.AV_ER_PATH_NoEXIST;
			}
			
			// look for file from cached file list
	    	if(!this.fileMap.containsKey(fileName)) {
	    		return AVAPIs.AV_ER_FILENAME_INVALID;
	    	}
	    	
	    	// downloadThread is cleared only by stopDownload, not when the thread finishes, so
	    	// stopDownload must run between two downloads or this returns AV_ER_DOWNLOAD_BUSY.
	    	if (downloadThread != null) {
	    		return AVAPIs.AV_ER_DOWNLOAD_BUSY;
	    	}

	    	AVIOCTRLDEFs.SFileInfo fileInfo = (AVIOCTRLDEFs.SFileInfo)this.fileMap.get(fileName);
	    	// The target directory is stored on the shared SFileInfo; on completion DownloadThread
	    	// renames the temp file to sFilePath + sFileName.
	    	fileInfo.sFilePath = path;

	    	downloadedBytes = (new File(savePath)).length();
	    	// The size in lowercase hex becomes part of the temp name, so a same-named file of a
	    	// different size does not resume from another file's bytes. For example, 1048576 bytes
	    	// gives "100000".
	    	String hex_size = String.format ("%x",fileInfo.nFileLength);
	    	totalBytes = fileInfo.nFileLength;
	    	
	    	tmpFile = new File(path + fileInfo.sFileName + "_" + hex_size + ".tmp");

	    	// The resume point is the temp file's current length, 0 if it does not exist; this
	    	// replaces the length of savePath taken above.
	    	downloadedBytes = tmpFile.length();

	    	// A temp file longer than the source cannot be a prefix of it, so it is deleted and
	    	// the download starts again from 0.
	    	if(downloadedBytes > fileInfo.nFileLength) {
	    		tmpFile.delete();
	    		tmpFile = new File(path + fileInfo.sFileName + "_" + hex_size + ".tmp");
	    		downloadedBytes = 0;
	    	}

			totalBytes = fileInfo.nFileLength;

			// start download thread
	    	if (downloadThread == null) {
				downloadThread = new DownloadThread();
				downloadThread.fileInfo = fileInfo;
				downloadThread.setPriority(Thread.NORM_PRIORITY);
				downloadThread.start();
			}
    	} else {
    		return AVAPIs.AV_ER_INVALID_ARG;
    	}

		return 0;
    }

    /**
     * fileType 0 rebuilds every AviWriter structure before opening; any other value re-initialises
     * movRecorder. If open fails it returns AV_ER_PATH_NoEXIST and recording stays false.
     */
    public final int startRecording(String savePath, int fileType)
    {
    	startTime = System.currentTimeMillis();

    	if(fileType == 0) {
			aviRecorder.state = new WriterState();
			aviRecorder.header = new AviHeader();
			aviRecorder.root = new AviRoot();
			aviRecorder.root.index = new FrameIndex();
			aviRecorder.chunk = new ChunkHeader();
			if(aviRecorder.open(savePath) != 0)
				return AVAPIs.AV_ER_PATH_NoEXIST;
		} else {
			movRecorder.init();
			if(!movRecorder.open(savePath))
				return AVAPIs.AV_ER_PATH_NoEXIST;
		}

		this.recordFileType = fileType;
    	recording = true;

    	return 0;
    }

    /**
     * If the name is not in fileMap it returns 0 without requesting anything, the same value a
     * timed-out request gives. Otherwise it resumes the UDP receiver, waits 50 ms and then blocks
     * for up to about 5 s in requestPlayback on the caller's thread.
     */
    public final int startPlayback(String fileName, int seekParam)
    {
        currentFileName = fileName;

        //look for file from cached file list
    	if(!this.fileMap.containsKey(fileName)) {
    		return 0;
    	}

        currentFile = (AVIOCTRLDEFs.SFileInfo)fileMap.get(fileName);

        if(udpReceiver != null) {
            udpReceiver.resume();
        }

        try {
            Thread.sleep(50);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        int ret = 0;

        if(controlThread != null) {
            ret = controlThread.requestPlayback(seekParam);

            // Frames queued before the device answered are dropped once the request returns.
            if(videoQueue.frames.size() > 0) {
                videoQueue.frames.clear();
            }
        }
        return ret;
    }

    public final void addPendingThumb(String fileName)
    {
    	synchronized (pendingLock) {
    		pendingThumbs.add(fileName);
    	}
    }

    /**
     * Writes the first length bytes of the snapshot frame's data to filePath.
     */
    public final int saveSnapshot(String filePath)
    {
    	if(snapshot != null) {
			AviWriter.writeFile(filePath, snapshot.data, snapshot.length);
			return 0;
    	} else {
    		return -1;
    	}
    }

    /**
     * Stops whichever transport is active and then closes the media socket. Each join retries
     * after an interrupt, so the method returns only after the thread has exited, and nulling the
     * field lets a later startStream create a new one.
     */
    public final void stopStream()
    {
    	if(protocol.equals("TCP")) {
			if(mediaThread != null) {
				mediaThread.requestStop();

				boolean retry = true;
				while(retry) {
					try {
						mediaThread.join();
						retry = false;
					} catch (InterruptedException e) { }
				}

				mediaThread = null;
			}

			closeMediaSocket();
		} else {
			if(udpReceiver != null) {
				udpReceiver.stop();
				udpReceiver = null;
			}

			if(controlThread != null) {
				controlThread.requestStop();

				boolean retry = true;
				while(retry) {
					try {
						controlThread.join();
						retry = false;
					} catch (InterruptedException e) { }
				}

				controlThread = null;
			}

			closeMediaSocket();
		}
    }

    /**
     * Raises the stop flag and waits for the thread to finish its current request and post OK or
     * ERROR. It then clears downloadThread so startDownload and ThumbnailThread can go ahead.
     */
    public final void stopDownload()
    {
		if (downloadThread != null) {
			downloadThread.requestStop();

			boolean retry = true;
			while (retry) {
				try {
					downloadThread.join();
					retry = false;
				} catch (InterruptedException e) { }
			}
			downloadThread = null;
		}
    }

    /**
     * Resets every entry's thumbnail status to 0 so that ThumbnailThread will fetch it again when
     * the name is queued; the put stores the same object back.
     */
    public final void resetThumbnails()
    {
    	HashMap map = this.fileMap;
    	if(map != null) {
    		Object[] keys = map.keySet().toArray();
    		for(int i = 0; i < keys.length; i++) {
    			AVIOCTRLDEFs.SFileInfo fileInfo = (AVIOCTRLDEFs.SFileInfo)this.fileMap.get(keys[i].toString());
    			fileInfo.bmpFileThumbStatus = 0;
    			this.fileMap.put(keys[i].toString(), fileInfo);
    		}
    	}
    }

    /**
     * Closes the streams before the socket, and closes mediaIn only when mediaOut is set; any
     * exception is printed and swallowed. mediaSocket keeps its reference and is replaced by the
     * next connecting thread.
     */
    private void closeMediaSocket()
    {
    	try {
			if(mediaSocket != null) {
				Logger.print(2, "media socket closed");

				if(mediaOut != null) {
					mediaOut.close();
					mediaOut = null;

					mediaIn.close();
					mediaIn = null;
				}

				mediaSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * fileType chooses which writer finishes, so it should match the value given to
     * startRecording. For example, 2.5 s of recording gives 2500 ms × 1000 = 2,500,000. It returns
     * 0 if the writer reports success and -1 otherwise.
     */
    public final int stopRecording(int fileType)
    {
		long elapsed = (System.currentTimeMillis() - startTime) * 1000;
    	recording = false;

		boolean done;
		if(fileType == 0) {
			done = aviRecorder.finish(elapsed, width, height);
		} else {
			done = movRecorder.finish(elapsed, width, height);
		}

		return done ? 0 : -1;
    }

    /**
     * Scans for a 0xFF byte immediately followed by 0xC0. At that 0xC0 it reads 16-bit values at
     * offsets +4 and +6 and packs the second into the high half and the first into the low half.
     * It returns 0 if the pair never occurs within length bytes.
     */
    public static int parseFrameSize(byte[] buf, int length)
    {
        byte marker = 0;

        for(int i = 0; i < length; i++) {
            if(marker == 1 && (buf[i] & 0xFF) == 0xC0) {
                short low = ByteUtils.readShort(buf, i + 4);
                return (ByteUtils.readShort(buf, i + 6) << 16) | low;
            } else {
                marker = 0;
            }

            if(marker == 0 && (buf[i] & 0xFF) == 0xFF) {
                marker = 1;
            }
        }
        return 0;
    }

    // big-endian unsigned 16-bit value at offset
    private static int readUInt16(byte[] buf, int offset)
    {
        // Example: bytes 0x01 and 0xF4 give 256 + 244 = 500; the 0xFF masks stop bytes above 0x7F
        // from sign-extending.
        return (buf[offset] & 0xFF) << 8 | (buf[offset + 1] & 0xFF);
    }

    // sends a request and marks the command socket busy in one step; false while another thread waits for its reply
    private synchronized boolean sendCommand(byte[] buf) throws IOException
    {
        // The callers are CommandThread, DownloadThread, FileListThread and ThumbnailThread. A
        // false return, from a busy socket or an unset commandOut before the command thread
        // connects, means the caller should sleep and try again.
        if (commandOut == null || commandBusy == 1)
            return false;

        commandOut.write(buf);
        commandOut.flush();
        // The flag is set only after write and flush succeed, so an IOException leaves the socket
        // free for other senders.
        commandBusy = 1;
        return true;
    }
    
    /**
     * Sends queued packets one at a time. Each reply starts with a 4-byte header: a 2-byte type,
     * then a 2-byte big-endian payload length. A reply is queued once header plus payload have
     * arrived, and a packet is abandoned once its read attempts run out.
     */
    private final class CommandThread extends Thread
    {
		@Override
		public final void run()
		{
			try {
				commandSocket = new Socket();
				// Every read below waits at most 8 s. If connecting fails, the thread ends without
				// setting commandOut, so sendCommand keeps returning false for every caller.
				commandSocket.setSoTimeout(8000);
				commandSocket.connect(new InetSocketAddress(host, (Integer.parseInt(port))), 5000);

				commandOut = new DataOutputStream(commandSocket.getOutputStream());
				commandIn = new DataInputStream(new BufferedInputStream(commandSocket.getInputStream(), 2048));
				// Clears any busy flag left by an earlier session so the first request is
				// accepted.
				commandBusy = 0;
			} catch (Exception e) {
				e.printStackTrace();
				commandSocket = null;
				return;
			}

			while (!stopRequested) {
				PacketQueue.IoCtrlPacket packet;

				// Peek and removeFirst happen together under commandLock. A null packet leads to a
				// 10 ms sleep.
				synchronized (commandLock) {
					packet = sendQueue.peek();
					sendQueue.removeFirst();
				}

				try {
					if (packet != null) {
						// The dequeued packet is held while another thread owns the socket and is
						// given up only if a stop arrives.
						while (!sendCommand(packet.buffer)) {
							if (stopRequested)
								return;
							sleep(10);
						}

						int bytesRead = 0;
						byte[] buf = new byte[2048];
						byte[] tmp = new byte[256];
						int retries = 0;

						// Every read counts as an attempt whether or not bytes arrive. With the 8
						// s timeout, a silent device can hold this loop for about 5 × 8 = 40 s.
						while (retries < maxReadAttempts) {
							int len = 0;
							try {
								len = commandIn.read(tmp);
							} catch (Exception e) {
								e.printStackTrace();
							}

							++retries;

							if (len > 0) {
								// A chunk that would bring the total to 2048 bytes is discarded
								// whole, so a reply must fit in 2047 bytes to be queued.
								if((bytesRead + len) < 2048) {
									System.arraycopy(tmp, 0, buf, bytesRead, len);
									bytesRead += len;
								}
							}

							if (bytesRead >= 4) {
								// Example: header bytes 01 02 00 0A give ioType 258 and
								// payloadLength 10, so the reply is complete at 14 bytes.
								int payloadLength = (buf[2] & 0xFF) * 256 + (buf[3] & 0xFF);
								int ioType = (buf[0] & 0xFF) * 256 + (buf[1] & 0xFF);

								if (bytesRead >= payloadLength + 4) {
									synchronized (recvLock) {
										recvQueue.add(buf, bytesRead, ioType);
									}
									break;
								}
							}
						}
						// Released whether or not a full reply was assembled; an incomplete reply
						// is simply not added to recvQueue.
						commandBusy = 0;
					} else {
						sleep(10);
					}
				} catch(IOException e) {

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		private int maxReadAttempts = 5;
		private boolean stopRequested = false;

		public final void requestStop()
		{
			stopRequested = true;
		}
	}

    /**
     * Repeatedly asks for the file from downloadedBytes onward and appends each returned chunk to
     * the temp file. It stops when totalBytes is reached, a stop is requested, an exception
     * occurs, or more than five short replies have been counted over the whole download.
     */
    private final class DownloadThread extends Thread
    {
		public AVIOCTRLDEFs.SFileInfo fileInfo = null;
    	private boolean stopRequested = false;
    	private long replyLength = -1;
    	public long lastReportTime = 0;

    	/**
    	 * Sends at most one message per second. The 64-bit count is split into arg1 = low 28 bits
    	 * and arg2 = the rest, so a receiver rebuilds it as (arg2 << 28) | arg1. For example,
    	 * 300,000,000 gives arg2 1 and arg1 31,564,544.
    	 */
    	private void reportProgress()
    	{
			if(System.currentTimeMillis() - lastReportTime > 1000) {
				Message msg = handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_PROGRESS);
				msg.arg1 = (int)(downloadedBytes & 0x0FFFFFFF);
				msg.arg2 = (int)(downloadedBytes >> 28);
				msg.obj = this.fileInfo;
				msg.sendToTarget();

				lastReportTime = System.currentTimeMillis();
			}
    	}

    	public final void requestStop()
        {
            stopRequested = true;
        }

        @Override
        public final void run()
        {
        	byte[] buf = null;
        	lastReportTime = System.currentTimeMillis();

        	// The file is opened read-write and positioned at its end so new chunks follow the
        	// resumed prefix. The try-with-resources closes it before the rename below.
        	try (RandomAccessFile fos = new RandomAccessFile(tmpFile, "rw")) {
                fos.seek(tmpFile.length());
                
                int retries = 0;
                while (true) {
					if(stopRequested)
						break;

		            // Short-name request: type 0x00A5 with payload length 17, then 0x000B, an
		            // 11-byte name without the dot and a 4-byte big-endian start offset.
		            if(!fileInfo.bFileNameLong) {
						buf = new byte[8 + 13];
						buf[0] = 0x00;
						buf[1] = (byte) 0xA5;
						buf[2] = 0;
						buf[3] = (byte) (buf.length - 4);
						buf[4] = 0x00;
						buf[5] = (byte) 0x0B;

						String fn = tmpFile.getName();
						String t1 = fn.substring(0, 8);
						String t2 = fn.substring(9, 12);
						t1 = t1 + t2;

						// Example: temp name "ABCDEFGH.AVI_100000.tmp" yields "ABCDEFGH" + "AVI";
						// the dot at index 8 is skipped.
						System.arraycopy(t1.getBytes(), 0, buf, 6, 11);
						// Only the low 32 bits of downloadedBytes are sent; for example, 70000
						// goes out as 00 01 11 70.
						buf[17] = (byte) ((int) (downloadedBytes >> 24) & 0xFF);
						buf[18] = (byte) ((int) (downloadedBytes >> 16) & 0xFF);
						buf[19] = (byte) ((int) (downloadedBytes >> 8) & 0xFF);
						buf[20] = (byte) ((int) (downloadedBytes) & 0xFF);
					} else {
						// Long-name request: payload 36, subtype 0x001E, the key flag, the first
						// 29 bytes of the temp file's name (which begins with sFileName) and the
						// offset in bytes 36-39.
						buf = new byte[8 + 32];
						buf[0] = 0x00;
						buf[1] = (byte)0xA5;
						buf[2] = 0;
						buf[3] = (byte)(buf.length - 4);
						buf[4] = 0x00;
						buf[5] = (byte)0x1e;
						buf[6] = fileInfo.sKeyFlag;
						System.arraycopy(tmpFile.getName().getBytes(), 0, buf, 7, 29);
						buf[36] = (byte)((int)(downloadedBytes >> 24) & 0xFF);
						buf[37] = (byte)((int)(downloadedBytes >> 16) & 0xFF);
						buf[38] = (byte)((int)(downloadedBytes >> 8) & 0xFF);
						buf[39] = (byte)((int)(downloadedBytes) & 0xFF);
					}

					// While the socket is busy it retries after 10 ms, rebuilding the request from
					// the current offset on the next pass.
					if (!sendCommand(buf)) {
						Thread.sleep(10);
						continue;
					}

					int bytesRead = 0;
					// Unlike CommandThread, only empty, failed or overflowing reads count toward
					// the five attempts here, so a steady stream of data can run past five reads.
					byte[] buf2 = new byte[65535];
					byte[] tmp = new byte[1024];
					// Stays -1 if no complete reply arrives, and the length checks below treat
					// that as too short.
					this.replyLength = -1;
					int retries2 = 0;

					while (retries2 < 5) {
						int len = 0;
						try {
							len = commandIn.read(tmp);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if(len > 0 && (bytesRead + len) < 65535) {
							System.arraycopy(tmp, 0, buf2, bytesRead, len);
							bytesRead += len;
						} else {
							retries2++;
						}

						if (bytesRead >= 4) {
							int payloadLength = (buf2[2] & 0xFF) * 256 + (buf2[3] & 0xFF);

							if (bytesRead >= payloadLength + 4) {
								try {
									this.replyLength = (buf2[2] & 0xFF) << 8 | (buf2[3] & 0xFF);
								} catch (NumberFormatException e) {
									this.replyLength = 0;
								}
								break;
							}
						}
					}

					// The socket is released before parsing, so other senders can go ahead while
					// chunks are written to disk.
					commandBusy = 0;

					if(stopRequested)
						break;

					// a response carries up to three data records
					received: {
						// Short layout: each record's data length sits at base+22 and its data at
						// base+24, and its type byte at base+5 must be 0x0C. base starts at 0 and
						// advances by 20 + chunkSize. Example: a first chunk of 1000 gives base
						// 1020, with the next length at 1042 and data at 1044.
						if(!fileInfo.bFileNameLong) {
							// A short or missing reply uses up one of five retries shared across
							// the whole download, then the same offset is requested again; the
							// sixth ends the loop without the final report.
							if(this.replyLength < 20) {
								if(++retries > 5)
									break;
								continue;
							}

							int chunkSize = readUInt16(buf2, 22);

							if(chunkSize > 0 && buf2[5] == 0x0C) {
								downloadedBytes += chunkSize;
								fos.write(buf2, 24, chunkSize);

								// As soon as the file is complete, any further records in this
								// reply are ignored.
								if(downloadedBytes >= totalBytes)
									break received;

								int offset = chunkSize + 20;

								if(offset < this.replyLength) {
									chunkSize = readUInt16(buf2, offset + 22);

									if(chunkSize > 0 && buf2[offset + 5] == 0x0C) {
										downloadedBytes += chunkSize;
										fos.write(buf2, offset + 24, chunkSize);

										if(downloadedBytes >= totalBytes)
											break received;

										offset += 20 + chunkSize;

										if(offset < this.replyLength) {
											chunkSize = readUInt16(buf2, offset + 22);

											if(chunkSize > 0 && buf2[offset + 5] == 0x0C) {
												downloadedBytes += chunkSize;
												fos.write(buf2, offset + 24, chunkSize);
											}
										}
									}
								}
							}

							reportProgress();

							// If the file is still incomplete it requests the next offset; once
							// complete, control leaves the labelled block for the final report and
							// break.
							if(downloadedBytes < totalBytes)
								continue;
						} else {
							// Long layout: a reply under 46 bytes counts as a retry. The first
							// length is read after a field whose size is the 16-bit value at bytes
							// 4-5, while data is taken from fixed offset 42; later records advance
							// by 42 + chunkSize with their length at base+40.
							if(this.replyLength < 46) {
								if(++retries > 5)
									break;
								continue;
							}

							// Example: a field size of 30 puts the length at 30 + 10 = 40,
							// directly before the fixed data offset 42.
							int chunkSize = readUInt16(buf2, readUInt16(buf2, 4) + 6 + 4);

							if(chunkSize > 0) {
								downloadedBytes += chunkSize;
								fos.write(buf2, 42, chunkSize);

								if(downloadedBytes >= totalBytes)
									break received;

								int offset = chunkSize + 42;

								if(offset < this.replyLength) {
									chunkSize = readUInt16(buf2, offset + 40);

									if(chunkSize > 0) {
										downloadedBytes += chunkSize;
										fos.write(buf2, offset + 42, chunkSize);

										if(downloadedBytes >= totalBytes)
											break received;

										offset += 42 + chunkSize;

										if(offset < this.replyLength) {
											chunkSize = readUInt16(buf2, offset + 40);

											if(chunkSize > 0) {
												downloadedBytes += chunkSize;
												fos.write(buf2, offset + 42, chunkSize);
											}
										}
									}
								}
							}

							reportProgress();

							if(downloadedBytes < totalBytes)
								continue;
						}
					}

					// Reached when the file completes, including through a labelled break; the
					// final progress message is still subject to the 1 s throttle.
					reportProgress();
					break;
                }		
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Success is judged by byte count alone, so a download stopped just as it finished
			// still posts OK. The closed temp file is renamed into place.
			if(downloadedBytes >= totalBytes) {
				tmpFile.renameTo(new File(this.fileInfo.sFilePath + this.fileInfo.sFileName));

				Message msg = handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_OK);
				msg.obj = this.fileInfo;
				msg.sendToTarget();
			} else {
				Message msg = handler.obtainMessage(AVAPIs.AV_MSG_FILEDOWN_ERROR);
				msg.obj = this.fileInfo;
				msg.sendToTarget();
			}
        }
    }

    /**
     * Pages through the device's file list 400 records at a time, parses each 36-byte record into
     * an SFileInfo, and posts the collected list to handler unless a stop was requested.
     */
    private final class FileListThread extends Thread
    {
    	private boolean stopRequested = false;
    	private int replyLength = -1;

    	public final void requestStop()
    	{
        	stopRequested = true;
   		}

        @Override
		public final void run()
		{
			// A fresh map replaces the old one as soon as the thread starts, so other threads
			// looking names up see only the records parsed so far.
			fileMap = new HashMap();
			int offset = 0;
			boolean done = false;
			byte[] packet = null;

			try {
				while (!done && !stopRequested) {
					// Request: type 0x00A1 with payload 8, holding a 4-byte big-endian start index
					// followed by 00 00 01 90, a page size of 400.
					packet = new byte[12];
					packet[1] = (byte) 0xA1;										// msgType
					packet[3] = 0x08;												// data_size
					packet[4] = (byte) ((int) (offset >> 24) & 0xFF);
					packet[5] = (byte) ((int) (offset >> 16) & 0xFF);
					packet[6] = (byte) ((int) (offset >> 8) & 0xFF);
					packet[7] = (byte) ((int) (offset) & 0xFF);
					packet[8] = 0;
					packet[9] = 0x00;
					packet[10] = 0x01;
					packet[11] = (byte) 0x90;

					while (!sendCommand(packet)) {
						Thread.sleep(10);
						if (stopRequested)
							return;
					}

					int bytesRead = 0;
					byte[] buf = new byte[65535];
					byte[] tmp = new byte[1024];
					this.replyLength = -1;
					int retries = 0;

					while(retries < 5) {
						int len = 0;
						try {
							len = commandIn.read(tmp);
						} catch(Exception e) {
							e.printStackTrace();
						}

						if(len > 0 && (bytesRead + len) < 65535) {
							System.arraycopy(tmp, 0, buf, bytesRead, len);
							bytesRead += len;
						} else {
							retries++;
						}

						if(bytesRead >= 4) {
							int payloadLength = (buf[2] & 0xFF) * 256 + (buf[3] & 0xFF);

							if(bytesRead >= payloadLength + 4) {
								try {
									this.replyLength = (buf[2] & 0xFF) << 8 | (buf[3] & 0xFF);
								} catch (NumberFormatException e) {
									this.replyLength = 0;
								}
								break;
							}
						}
					}

					commandBusy = 0;
					// Length 0 ends the list, and any length not divisible by 36 also ends it,
					// except exactly 1: that carries a firmware error code in byte 4 and leads to
					// the same page being requested again. A missing reply (-1) ends the list.
					if (this.replyLength == 0) {
						done = true;
					} else if (this.replyLength > 0) {
						if (this.replyLength % 36 != 0) {
							if (this.replyLength == 1) {
								Log.e(logTag, "FW error code=" + buf[4]);
							} else {
								done = true;
							}
						} else {
							// Example: payload 14,400 = 400 × 36 is a full page, so offset
							// advances by 400 and another page is requested; 7,200 (200 records)
							// is treated as the last page.
							int len = this.replyLength / 36;

							if (len != 400) {                                // at most 400 records per request
								done = true;
							} else {
								offset += 400;
							}

							if (len > 0) {
								for (int i = 0; i < len; i++) {
									AVIOCTRLDEFs.SFileInfo fileInfo = new AVIOCTRLDEFs.SFileInfo();
									tmp = new byte[36];
									// Record i starts at buffer offset 36i + 6, just after the
									// 4-byte header plus two bytes. It holds name text in bytes
									// 0-28, the flag in byte 29 and a big-endian size in bytes
									// 30-33; for example, record 2 has its flag at 107 and its
									// size at 108-111.
									int startIdx = i * 36 + 2;
									byte c = (byte) (buf[startIdx + 29 + 4] & 0xFF);

									// Flags '0' and '1' mark a short comma-separated record: name,
									// yyyymmdd and hhmmss, which become "yyyy/mm/dd hh:mm:ss". '0'
									// also marks the file as protected.
									if (c == 0x30 || c == 0x31) {
										fileInfo.bFileNameLong = false;
										fileInfo.sKeyFlag = c;

										System.arraycopy(buf, startIdx + 4, tmp, 0, 30);
										String[] parts = (new String(tmp, "ASCII")).split(",");

										long nFileSize = ((long) (buf[startIdx + 4 + 30] & 0xFF) << 24) | ((buf[startIdx + 4 + 31] & 0xFF) << 16) | ((buf[startIdx + 4 + 32] & 0xFF) << 8) | (buf[startIdx + 4 + 33] & 0xFF);

										if (parts.length >= 3) {
											String fileName = parts[0];
											fileInfo.sFileName = fileName;

											String date = parts[1];
											String time = parts[2];
											fileInfo.sDateTime = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8) + " " +
													time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4, 6);

											// The integer division runs before conversion to
											// float, so the shown value is cut to whole MB in the
											// GB branch and whole KB in the MB branch. For
											// example, 1,572,864 bytes gives 1536 and "1.50 MB".
											// Files under 1024 bytes are skipped and never enter
											// fileMap.
											if (nFileSize > 1073741824) {
												float s = nFileSize / 1048576;
												fileInfo.sFileLengthTxt = String.format("FileSize: %.02f GB", s / 1024);
											} else if (nFileSize > 1048576) {
												float s = nFileSize / 1024;
												fileInfo.sFileLengthTxt = String.format("FileSize: %.02f MB", s / 1024);
											} else if (nFileSize > 1024) {
												float s = nFileSize;
												fileInfo.sFileLengthTxt = String.format("FileSize: %.02f KB", s / 1024);
											} else if (nFileSize == 1024) {
												fileInfo.sFileLengthTxt = "FileSize: 1KB";
											} else {
												continue;
											}

											fileInfo.nFileLength = nFileSize;

											String ext = fileName.substring(fileName.length() - 3, fileName.length());

											if (fileInfo.sKeyFlag == 0x30) {
												fileInfo.bFileProtect = true;
											} else {
												fileInfo.bFileProtect = false;
											}

											// Keyed by name, so a later record with the same name
											// replaces the earlier entry.
											fileMap.put(fileInfo.sFileName, fileInfo);
										}
									} else if (longNameSupported) {
										fileInfo.bFileNameLong = true;
										fileInfo.sKeyFlag = c;

										String fileName = "";

										int idx = startIdx + 4;
										while ((fileName.length() < 29) && (buf[idx] != 0)) {
											fileName = fileName + (char) buf[idx];
											idx++;
										}

										tmp = new byte[fileName.length()];
										System.arraycopy(buf, startIdx + 4, tmp, 0, fileName.length());
										fileInfo.sFileName = new String(tmp, "ASCII");

										// Only 29-character names get a date: characters 4-11 hold
										// yyyymmdd and characters 13-18 hold hhmmss.
										if (fileInfo.sFileName.length() == 29) {
											String date = fileInfo.sFileName.substring(4, 8);		// yyyy
											date += "/" + fileInfo.sFileName.substring(8, 10);		// mm
											date += "/" + fileInfo.sFileName.substring(10, 12);	// dd

											fileInfo.sDateTime = date + " " + fileInfo.sFileName.substring(13, 15);	// hh
											fileInfo.sDateTime += ":" + fileInfo.sFileName.substring(15, 17);		// mm
											fileInfo.sDateTime += ":" + fileInfo.sFileName.substring(17, 19);		// ss
										}

										long nFileSize = ((long) (buf[startIdx + 4 + 30] & 0xFF) << 24) | ((buf[startIdx + 4 + 31] & 0xFF) << 16) | ((buf[startIdx + 4 + 32] & 0xFF) << 8) | (buf[startIdx + 4 + 33] & 0xFF);

										if (nFileSize > 1073741824) {
											float s = nFileSize / 1048576;
											fileInfo.sFileLengthTxt = String.format("FileSize: %.02f GB", s / 1024);
										} else if (nFileSize > 1048576) {
											float s = nFileSize / 1024;
											fileInfo.sFileLengthTxt = String.format("FileSize: %.02f MB", s / 1024);
										} else if (nFileSize > 1024) {
											float s = nFileSize;
											fileInfo.sFileLengthTxt = String.format("FileSize: %.02f KB", s / 1024);
										} else if (nFileSize == 1024) {
											fileInfo.sFileLengthTxt = "FileSize: 1KB";
										} else {
											continue;
										}

										fileInfo.nFileLength = nFileSize;

										fileMap.put(fileInfo.sFileName, fileInfo);
									}
								}
							}
						}
					} else {
						done = true;
					}
				}

				// The message carries a new ArrayList of fileMap's current values; the SFileInfo
				// objects in it are the same ones the map holds.
				if(!stopRequested) {
					Message msg = new Message();
					msg.what = AVAPIs.AV_MSG_FILELIST_READY;
					msg.obj = new ArrayList(fileMap.values());
					handler.sendMessage(msg);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
    }

    /**
     * Starts the command connection only once. The socket opens asynchronously, so other senders
     * keep retrying in sendCommand until commandOut is set.
     */
    public final int startCommandThread()
    {
		if(commandThread == null) {
			commandThread = new CommandThread();
			commandThread.setPriority(Thread.NORM_PRIORITY);
			commandThread.start();
		}
		return 0;
    }

    /**
     * Joins the command thread, then closes its streams and socket. Setting commandOut to null
     * makes every later sendCommand return false.
     */
    public final void stopCommand()
    {
		if(commandThread != null) {
			commandThread.requestStop();

			boolean retry = true;
			while(retry) {
				try	{
					commandThread.join();
					retry = false;
				} catch(InterruptedException e) { }
			}

			commandThread = null;
		}

		try {
			if(commandSocket != null) {
				Logger.print(2, "command socket closed");

				if(commandOut != null) {
					commandOut.close();
					commandOut = null;

					commandIn.close();
					commandIn = null;
				}

				commandSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Creates and starts a new list thread on every call, overwriting fileListThread without
     * checking for a running one.
     */
    public final int startFileList()
    {
      	fileListThread = new FileListThread();
      	fileListThread.setPriority(Thread.NORM_PRIORITY);
      	fileListThread.start();
      	return 0;
    }

    public final int stopFileList()
    {
      	if(fileListThread != null) {
			fileListThread.requestStop();

			boolean retry = true;
			while(retry) {
				try	{
					fileListThread.join();
					retry = false;
				} catch(InterruptedException e) { }
			}

			fileListThread = null;
		}

        return 0;
    }

    public final void clearPending()
    {
    	synchronized (pendingLock) {
    		pendingThumbs.clear();
    	}
    }

    /**
     * Serves queued names one at a time. It skips names already delivered or whose base name is
     * shared, fetches the first chunk of the matching THN file, decodes it at reduced size and
     * posts it. It waits while downloadThread is set, and that field clears only in stopDownload.
     */
    private final class ThumbnailThread extends Thread
    {
    	private boolean stopRequested = false;
    	private int replyLength = -1;
    	/**
    	 * A 1 MiB scratch buffer reused for every thumbnail; chunks over 200 KiB are rejected
    	 * before any copy.
    	 */
    	private byte[] thumbBuffer = new byte[1048576];

    	public final void requestStop() 
    	{
    		stopRequested = true;
    	}

        @Override
		public final void run()
    	{
	        while(!stopRequested) {
                //delay thumbnail download during file download
                if (downloadThread != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }

	    		int count = 0;
	    		synchronized (pendingLock) {
					count = pendingThumbs.size();
				}

	    		if(count > 0) {
	    			String fileName;

	    			synchronized (pendingLock) {
						fileName = (String) pendingThumbs.remove(0);	// remove first pending file
	    			}

					AVIOCTRLDEFs.SFileInfo fileInfo = (AVIOCTRLDEFs.SFileInfo)fileMap.get(fileName);
					// Status 1 means the thumbnail was already delivered; -1 marks one earlier
					// decode failure.
					if(fileInfo != null && fileInfo.bmpFileThumbStatus != 1) {
						String thumbName = "" + fileInfo.sFileName;
						String fn = "";
						byte[] buf = null;

						if(!fileInfo.bFileNameLong) {
							// Short names must be 12 characters with the dot at index 8; for
							// example, "ABCDEFGH.AVI" requests "ABCDEFGHTHN".
							if(thumbName.length() == 12 && thumbName.indexOf(".") == 8) {
								fn = thumbName.substring(0, 8) + "THN";
							} else {
								continue;
							}

							// skip this file if several files share its base name
							int nameCount = 0;
							// Checks the .JPG, .AVI, .MOV and .MP4 names with the same 8-character
							// base; a skipped name is not queued again.
							String pictureName = thumbName.substring(0, 8) + ".JPG";
							
							if(fileMap.get(pictureName) != null) {
								nameCount = 1;
							}

							pictureName = thumbName.substring(0, 8) + ".AVI";
							if(fileMap.get(pictureName) != null) {
								nameCount += 1;
							}

							pictureName = thumbName.substring(0, 8) + ".MOV";
							if(fileMap.get(pictureName) != null) {
								nameCount += 1;
							}

							pictureName = thumbName.substring(0, 8) + ".MP4";
							if(fileMap.get(pictureName) != null) {
								nameCount += 1;
							}

							if(nameCount > 1) {
								continue;
							}
						} else {
							// Long names keep their first 26 characters with "THN" appended,
							// giving 29 characters.
							fn = thumbName.substring(0, 26) + "THN";
						}

						// download thumbnail
						try {

							int retries = 0;
							while (true) {
								if(downloadThread != null){
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}

								// Same layouts as DownloadThread's requests but with offset 0, so
								// only the first chunk of the THN file is fetched.
								if (!fileInfo.bFileNameLong) {
									buf = new byte[8 + 13];
									buf[0] = 0x00;
									buf[1] = (byte) 0xA5;
									buf[2] = 0;
									buf[3] = (byte) (buf.length - 4);
									buf[4] = 0x00;
									buf[5] = (byte) 0x0B;

									System.arraycopy(fn.getBytes(), 0, buf, 6, 11);
									buf[17] = 0;
									buf[18] = 0;
									buf[19] = 0;
									buf[20] = 0;
								} else {
									buf = new byte[8 + 32];
									buf[0] = 0x00;
									buf[1] = (byte) 0xA5;
									buf[2] = 0;
									buf[3] = (byte) (buf.length - 4);
									buf[4] = 0x00;
									buf[5] = (byte) 0x1e;
									buf[6] = fileInfo.sKeyFlag;
									System.arraycopy(fn.getBytes(), 0, buf, 7, 29);
									buf[36] = 0;
									buf[37] = 0;
									buf[38] = 0;
									buf[39] = 0;
								}

								if (!sendCommand(buf)) {
									Thread.sleep(10);
									continue;
								}

								int bytesRead = 0;
								byte[] buf2 = new byte[65535];
								byte[] tmp = new byte[1024];
								this.replyLength = -1;
								int retries2 = 0;

								while (retries2 < 5) {
									int len = 0;

									try {
										len = commandIn.read(tmp);
									} catch (Exception e) {
										e.printStackTrace();
									}

									if (len > 0 && (bytesRead + len) < 65535) {
										System.arraycopy(tmp, 0, buf2, bytesRead, len);
										bytesRead += len;
									} else {
										retries2++;
									}

									if (bytesRead >= 4) {
										int payloadLength = (buf2[2] & 0xFF) * 256 + (buf2[3] & 0xFF);

										if (bytesRead >= payloadLength + 4) {
											try {
												this.replyLength = (buf2[2] & 0xFF) << 8 | (buf2[3] & 0xFF);
											} catch (NumberFormatException e) {
												this.replyLength = 0;
											}
											break;
										}
									}
								}

								commandBusy = 0;

								int chunkSize = 0;
								boolean ok = false;

								if(!fileInfo.bFileNameLong) {
									// A short reply is retried up to five times for this name.
									// After that ok stays false, and the loop breaks with no
									// message and no re-queue.
									if(this.replyLength < 20) {
										if(++retries <= 5) {
											continue;
										}
									} else {
										chunkSize = (buf2[22] & 0xFF) << 8;
										chunkSize = chunkSize | (buf2[22 + 1] & 0xFF);

										// A chunk over 200 KiB is not ok, and a non-0x0C record
										// carrying data is dropped. A zero-length chunk counts as
										// ok and yields an empty array that BitmapFactory cannot
										// decode, so it takes the failure path.
										if(chunkSize > 200 * 1024) {
											chunkSize = 0;
										} else if(chunkSize > 0 && buf2[5] == 0x0C) {
											// save all bytes to thumb buffer
											System.arraycopy(buf2, 24, thumbBuffer, 0, chunkSize);
											ok = true;
										} else if(chunkSize != 0) {
											chunkSize = 0;
										} else {
											ok = true;
										}
									}
								} else {
									if(this.replyLength < 30) {
										if(++retries <= 5) {
											continue;
										}
									} else {
										// Long layout: the length follows a field whose size is
										// given in bytes 4-5. For example, a size of 30 puts the
										// length at 40-41 and the data at 42, matching
										// DownloadThread.
										int nameLength = (buf2[4] & 0xFF) << 8 | (buf2[5] & 0xFF);

										chunkSize = (buf2[nameLength + 6 + 4] & 0xFF) << 8 | (buf2[nameLength + 6 + 4 + 1] & 0xFF);

										if(chunkSize > 200 * 1024) {
											chunkSize = 0;
										} else if(chunkSize > 0){
											System.arraycopy(buf2, (nameLength + 6 + 6), thumbBuffer, 0, chunkSize);
											ok = true;
										} else if(chunkSize == 0) {
											ok = true;
										}
									}
								}

								if(ok && !stopRequested) {
									// copy the received bytes out of the thumb buffer
									byte[] thumbData;

									// Copies exactly chunkSize bytes so the decoder never sees
									// bytes left in the buffer from an earlier thumbnail.
									if(chunkSize < thumbBuffer.length) {
										thumbData = new byte[chunkSize];
										System.arraycopy(thumbBuffer, 0, thumbData, 0, chunkSize);
									} else {
										thumbData = new byte[thumbBuffer.length];
										System.arraycopy(thumbBuffer, 0, thumbData, 0, thumbBuffer.length);
									}

									// decode bitmap
									Bitmap bmp = null;

									BitmapFactory.Options opt = new BitmapFactory.Options();

									// A sample size of 8 decodes at one eighth of the width and
									// height; for example, 640×480 becomes 80×60.
									opt.inSampleSize = 8;
									opt.inPurgeable = true;

									ByteArrayInputStream stream = new ByteArrayInputStream(thumbData);

									bmp = BitmapFactory.decodeStream(stream, null, opt);

									if (bmp != null) {
										fileInfo.bmpFileThumbStatus = 1;
										fileMap.put(fileName, fileInfo);

										// Thumbnail found. Send via message
										Message msg = handler.obtainMessage(AVAPIs.AV_MSG_FILETHUMBNAIL_ONE_READY);

										AVIOCTRLDEFs.SThumbNail thumb = new AVIOCTRLDEFs.SThumbNail();
										thumb.sFileName = fileName;
										thumb.bmpThumbnail = bmp;

										msg.obj = thumb;
										msg.sendToTarget();
									} else {
										//failed, enqueue again for re-download
										if (fileInfo.bmpFileThumbStatus == 0) {
											fileInfo.bmpFileThumbStatus = -1;
											fileMap.put(fileName, fileInfo);
											addPendingThumb(fileName);
										} else {
											fileInfo.bmpFileThumbStatus = 0;
											fileMap.put(fileName, fileInfo);
										}
									}
								}
								// Ends this name after one reply, whether it succeeded or not;
								// only the short-reply retries above loop back.
								break;
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
	    			}
	        	} else {
	        		try {
						Thread.sleep(50);
	        		} catch (InterruptedException e) {
						e.printStackTrace();
	        		}
	        	}
	        }
		}
    }

	/**
	 * Starts the worker only once; names added with addPendingThumb are served in order.
	 */
	public final void startThumbnails()
	{
		if (thumbnailThread == null) {
			thumbnailThread = new ThumbnailThread();
			thumbnailThread.setPriority(Thread.NORM_PRIORITY);
			thumbnailThread.start();
		}
	}

	/**
	 * Empties the queue before stopping, so names queued earlier are not served by a later
	 * startThumbnails.
	 */
	public final void stopThumbnails()
	{
		if(thumbnailThread != null) {
			clearPending();

			thumbnailThread.requestStop();

			boolean retry = true;
			while(retry) {
				try	{
					thumbnailThread.join();
					retry = false;
				} catch(InterruptedException e) { }
			}

			thumbnailThread = null;
		}
	}

	/**
	 * TCP stream control: connects the media socket to the command host and port, sends two 5-byte
	 * start requests (0xFF 0x05 and 0xFF 0x06), then idles in 100 ms steps until stopped. A failed
	 * connect is only printed and the thread still idles.
	 */
	private final class MediaThread extends Thread
	{
		private int retryCount = 0;
		private long lastCheckTime = 0;
		private long lastSentTime = 0;

		private boolean stopRequested = false;
		private boolean keepAliveRequested = false;

		private int commandType = 1;
		private int lastCommand = -1;

		public float progress = 0;

		public final void requestStop()
        {
            stopRequested = true;
        }

		public final void requestKeepAlive()
		{
			keepAliveRequested = true;
		}

		public final void cancelKeepAlive()
		{
			keepAliveRequested = false;
		}

		@Override
		public final void run()
		{
			retryCount = 0;

			try {
				mediaSocket = new Socket();
				mediaSocket.setSoTimeout(3000);
				mediaSocket.connect(new InetSocketAddress(host, (Integer.parseInt(port))), 5000);

				mediaOut = new DataOutputStream(mediaSocket.getOutputStream());
				mediaIn = new DataInputStream(new BufferedInputStream(mediaSocket.getInputStream(), 200012));

				byte[] buf = new byte[5];
				buf[0] = (byte)0xFF;
				buf[1] = 0x05;
				buf[3] = 0x01;
				buf[4] = 0x01;

				mediaOut.write(buf);
				mediaOut.flush();

				buf = new byte[5];
				buf[0] = (byte)0xFF;
				buf[1] = 0x06;
				buf[3] = 0x01;
				buf[4] = 0x01;

				mediaOut.write(buf);
				mediaOut.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

			while (!stopRequested) {
				keepAliveRequested = true;

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * In TCP mode this only sets the media thread's keep-alive flag. In UDP mode it pauses the
	 * receiver and calls ControlThread.clearPending, which drops queued command packets and
	 * enables the 5 s keep-alive.
	 */
	public final void pauseStream()
	{
		if(protocol.equals("TCP")) {
			if(mediaThread != null) {
				mediaThread.requestKeepAlive();
			}
		} else {
			if(udpReceiver != null) {
				udpReceiver.pause();
			}
			if(controlThread != null) {
				controlThread.clearPending();
			}
		}
	}

	/**
	 * In UDP mode it resumes the receiver and has the control thread turn keep-alive off and
	 * resend both start requests carrying the UDP port.
	 */
	public final void resumeStream()
	{
		if(protocol.equals("TCP")) {
			if(mediaThread != null) {
				mediaThread.cancelKeepAlive();
			}
		} else {
			if(udpReceiver != null) {
				udpReceiver.resume();
			}
			if(controlThread != null) {
				controlThread.requestRefresh();
			}
		}
	}

	/**
	 * Only affects UDP mode, where ControlThread sends the periodic keep-alive.
	 */
	public final void pauseKeepAlive()
	{
		if(controlThread != null) {
			controlThread.disableKeepAlive();
		}
	}

	public final void resumeKeepAlive()
	{
		if(controlThread != null) {
			controlThread.enableKeepAlive();
		}
	}

	/**
	 * Pauses reception and flags a stop request for the control thread; it returns at once without
	 * waiting for the device's reply.
	 */
	public final void stopPlayback()
	{
		if(udpReceiver != null) {
			udpReceiver.pause();
		}

		if(controlThread != null) {
			controlThread.requestPlaybackStop();
		}

		currentFileName = "";
	}

	/**
	 * UDP-mode control loop on the media socket. After sending both start requests with the UDP
	 * port, it services, roughly every 10 ms, flags that other threads set: a keep-alive every 5 s
	 * when enabled, a playback request, a playback stop and a refresh. These requests are written
	 * only from this thread.
	 */
	public final class ControlThread extends Thread
	{
		private boolean stopRequested = false;
		private boolean keepAlive = false;
		private boolean pendingPlayback = false;
		private boolean pendingPlaybackStop = false;
		private boolean pendingFlag = false;
		private boolean pendingRefresh = false;

		/**
		 * Runs on the caller's thread: it publishes the seek value and raises the flag, then polls
		 * every 10 ms, up to 500 times (about 5 s), for sendPlaybackRequest to replace -1. A
		 * timeout forces the result to 0.
		 */
		public final int requestPlayback(int seekParam)
		{
			playbackSeek = seekParam;
			playbackResult = -1;

			this.pendingPlayback = true;

			int retries = 500;	//max 5 sec
			while(playbackResult == -1) {
				if(retries-- <= 0) {
					playbackResult = 0;
					break;
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return playbackResult;
		}

		public final void requestStop()
		{
			stopRequested = true;
		}

		/**
		 * Empties sendQueue under commandLock and enables keep-alive.
		 */
		public final void clearPending()
		{
			synchronized (commandLock) {
				if(sendQueue.packets != null && sendQueue.packets.size() > 0) {
					sendQueue.packets.clear();
				}
			}
			keepAlive = true;
		}

		public final void disableKeepAlive()
		{
			keepAlive = false;
		}

		public final void enableKeepAlive()
		{
			keepAlive = true;
		}

		/**
		 * Turns keep-alive off and makes the loop resend both start requests on its next pass.
		 */
		public final void requestRefresh()
		{
			keepAlive = false;
			pendingRefresh = true;
		}

		public final void requestPlaybackStop()
		{
			pendingPlaybackStop = true;
		}

		@Override
		public final void run()
		{
			try {
				mediaSocket = new Socket();
				mediaSocket.setSoTimeout(3000);
				mediaSocket.connect(new InetSocketAddress(host, (Integer.parseInt(port))), 5000);
				mediaOut = new DataOutputStream(mediaSocket.getOutputStream());
				mediaIn = new DataInputStream(new BufferedInputStream(mediaSocket.getInputStream(), 200012));

				// The UDP port goes out big-endian in bytes 5-6; for example, 6000 (0x1770) gives
				// 0x17 then 0x70.
				int id = Integer.parseInt(udpPort);
				byte hi = (byte)(id >>> 8);
				byte lo = (byte)(id);

				byte[] buf = new byte[7];
				buf[0] = (byte)0xFF;
				buf[1] = 0x05;
				buf[3] = 0x03;
				buf[4] = 0x01;
				buf[5] = hi;
				buf[6] = lo;

				mediaOut.write(buf);
				mediaOut.flush();

				buf = new byte[7];
				buf[0] = (byte)0xFF;
				buf[1] = 0x06;
				buf[3] = 0x03;
				buf[4] = 0x01;
				buf[5] = hi;
				buf[6] = lo;

				mediaOut.write(buf);
				mediaOut.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}

			long lastCheckTime = System.currentTimeMillis();

			while (!stopRequested) {
				// With keepAlive off this branch is skipped and lastCheckTime does not move. Once
				// it is on, each pass sleeps an extra 100 ms and a keep-alive goes out when more
				// than 5000 ms have passed, so enabling it 20 s after start sends one immediately.
				if(keepAlive) {
					try {
						long now = System.currentTimeMillis();

						if (now - lastCheckTime <= 5000) {
							Thread.sleep(100);
						} else {
							// keep-alive
							try {
								byte[] buf = new byte[5];
								buf[0] = (byte)0xFF;
								buf[1] = 0x05;
								buf[3] = 0x01;

								if(mediaOut != null) {
									mediaOut.write(buf);
									mediaOut.flush();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							lastCheckTime = now;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// send the pending playback request
				if(pendingPlayback) {
					// Each flag is cleared before its request is sent, so a request raised during
					// the send is handled on the next pass.
					pendingPlayback = false;
					sendPlaybackRequest();
				}

				if(pendingPlaybackStop) {
					pendingPlaybackStop = false;
					sendPlaybackStop();
				}

				if(pendingRefresh) {
					pendingRefresh = false;

					try {
						int id = Integer.parseInt(udpPort);
						byte hi = (byte)(id >>> 8);
						byte lo = (byte)(id);

						byte[] buf = new byte[7];
						buf[0] = (byte)0xFF;
						buf[1] = 0x05;
						buf[3] = 0x03;
						buf[4] = 0x01;
						buf[5] = hi;
						buf[6] = lo;

						if(mediaOut != null) {
							mediaOut.write(buf);
							mediaOut.flush();
						}

						buf = new byte[7];
						buf[0] = (byte)0xFF;
						buf[1] = 0x06;
						buf[3] = 0x03;
						buf[4] = 0x01;
						buf[5] = hi;
						buf[6] = lo;

						if(mediaOut != null) {
							mediaOut.write(buf);
							mediaOut.flush();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Builds a type 0xFF27 request carrying the UDP port, the file name and a 4-byte seek
		 * value, then reads the reply from mediaIn. If no complete reply arrives within five reads
		 * of up to 256 bytes, playbackResult stays -1 and requestPlayback times out to 0.
		 */
		private void sendPlaybackRequest()
		{
			byte[] buf = null;

			try {
				int id = Integer.parseInt(udpPort);
				byte hi = (byte)(id >>> 8);
				byte lo = (byte)(id);

				// Short form: payload 20 with subtype 0x12, the port, up to 12 name characters
				// (shorter names leave zeros) and the seek value in bytes 20-23.
				if (!currentFile.bFileNameLong) {			// short name format
					buf = new byte[8 + 16];
					buf[0] = (byte) 0xFF;
					buf[1] = 0x27;
					buf[2] = 0x00;
					buf[3] = (byte)(buf.length - 4);
					buf[4] = 0x01;
					buf[5] = 0x12;
					buf[6] = hi;
					buf[7] = lo;

					for(int i = 0; i < 12; i++) {
						if(i < currentFileName.length()) {
							buf[8 + i] = (byte)currentFileName.charAt(i);
						}
					}

					byte[] seekBuf = ByteUtils.intToBytes(playbackSeek);
					System.arraycopy(seekBuf , 0, buf, 8+12, 4);
				} else {											// long name format
					// Long form: payload 38 with subtype 0x24, the port, the key flag in byte 8,
					// up to 29 name characters in bytes 9-37 and the seek value in bytes 38-41.
					buf = new byte[8 + 34];
					buf[0] = (byte)0xFF;
					buf[1] = 0x27;
					buf[2] = 0x00;
					buf[3] = (byte)(buf.length - 4);
					buf[4] = 0x01;
					buf[5] = 0x24;
					buf[6] = hi;
					buf[7] = lo;
					buf[8] = currentFile.sKeyFlag;

					for(int i = 0; i < 29; i++) {
						if(i < currentFileName.length()) {
							buf[9 + i] = (byte)currentFileName.charAt(i);
						}
					}

					byte[] seekBuf = ByteUtils.intToBytes(playbackSeek);
					System.arraycopy(seekBuf , 0, buf, 8 + 30, 4);
				}

				if(mediaOut != null) {
					mediaOut.write(buf);
					mediaOut.flush();
				}

				int retries = 0;
				byte[] buf2 = new byte[2048];
				byte[] tmp = new byte[256];
				int bytesRead = 0;

				while(retries < 5){
					int len = 0;
					try	{
						len = mediaIn.read(tmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					retries++;

					if(len > 0){
						if((bytesRead + len) < 2048){
							System.arraycopy(tmp, 0, buf2, bytesRead, len);
							bytesRead += len;
						}
					}

					if(bytesRead >= 4){
						int dataSize = (buf2[2] & 0xFF) * 256 + (buf2[3] & 0xFF);
						if(bytesRead >= dataSize + 4){
							// A 6-byte payload with byte 5 zero yields the int at offset 6 as the
							// result, while a non-zero byte 5 becomes the result itself. Any other
							// complete payload yields 1.
							if(dataSize == 6) {
								if((buf2[5] & 0xFF) == 0) {
									playbackResult = ByteUtils.readInt(buf2, 6);
									deviceStatus = buf2[5];
								} else {
									playbackResult = buf2[5];
								}
							} else {
								playbackResult = 1;
							}
							return;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Sends a 6-byte stop request (type 0xFF27, payload length 2, both payload bytes zero) and
		 * reads until one full reply is buffered or five reads pass; the reply's content is
		 * discarded.
		 */
		private void sendPlaybackStop()
		{
			try {
				byte[] buf = new byte[6];
				buf[0] = (byte)0xFF;
				buf[1] = 0x27;
				buf[3] = 0x02;

				if(mediaOut != null) {
					mediaOut.write(buf);
					mediaOut.flush();
				}

				buf = new byte[128];
				byte[] tmp = new byte[32];

				int retries = 0;
				int bytesRead = 0;

				while(retries < 5) {
					int len = 0;
					try {
						len = mediaIn.read(tmp);
					} catch (Exception e) {
						e.printStackTrace();
					}

					retries++;

					if(len > 0){
						if((bytesRead + len) < buf.length){
							System.arraycopy(tmp, 0, buf, bytesRead, len);
							bytesRead += len;
						}
					}

					if(bytesRead >= 4){
						int dataSize = (buf[2] & 0xFF) * 256 + (buf[3] & 0xFF);

						if(bytesRead >= dataSize + 4){
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
