// Stand-in for the STK camera device (a dash camera), not the real camera: see the class comment.
package com.eltavo.stubcam;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stands in for the STK camera device (the dash camera com.eltavo.StkCamSDK talks to at
 * 10.10.10.254), written from the client code alone (see the STK protocol notes). It listens on one
 * TCP port for the probe, command and media-control links, answers every IOCTL from its own state,
 * keeps its SD card in a folder (sub-folders N normal, E event, R read-only; 29-character names),
 * and sends live and playback video as MJPEG frames by UDP to the port named in FF05 / FF27, at
 * the TCP peer's address. Video files on the card are JPEG frames one after another, one per
 * FRAME_MS. An empty or missing folder gets a few sample files. Run alone (after mvn test-compile):
 * java -cp target/classes com.eltavo.stubcam.StkCamera [folder] [port]
 */
public class StkCamera {

    public static final int FRAME_MS = 100;
    private static final String FLAGS = "NER";
    private static final int CHUNK = 4096;

    public final File sd;
    /** Pause before each file chunk, as a slow card would; 0 reads at once. */
    public volatile long readDelayMs = 0;

    /** The card's condition: removed, needing a format (cleared by 005F), or reported bad (FF28 A7). */
    public volatile boolean cardPresent = true, cardError = false, badCard = false;

    // device state
    private long cardBytes = 64L << 20;
    private boolean recording = false;
    private int resolution, recTime, mic, micGain, gsensor, parkingTime;
    private String ssid = "TOYOTA_DVR_STK", password = "12345678";
    private int channel = 6;
    private final int[] isp = {1, 24, 2};
    private final String version = "STK-DVR V1.0.3 2024-01-02";
    private long clockOffset = 0;

    // links and streams
    private ServerSocket server;
    private DatagramSocket udp;
    private final List<Socket> links = new ArrayList<Socket>();
    private volatile boolean running;
    private InetAddress peer;
    private int livePort = -1, playPort = -1, playIndex, frameNo, liveCount;
    private List<byte[]> playFrames;
    private long liveStart, playAt;

    public StkCamera(File folder) throws IOException {
        sd = folder != null ? folder : Files.createTempDirectory("stkcam").toFile();
        defaults();
        if (files().isEmpty()) {
            writeFile('N', "NORM", ".AVI", clip(12, 0));
            writeFile('N', "NORM", ".AVI", clip(20, 5));
            writeFile('N', "PHOT", ".JPG", jpeg(320, 240, 3));
            writeFile('E', "EVNT", ".AVI", clip(10, 9));
            writeFile('R', "PROT", ".AVI", clip(10, 14));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        StkCamera cam = new StkCamera(args.length > 0 ? new File(args[0]) : null);
        int port = cam.start(args.length > 1 ? Integer.parseInt(args[1]) : 5566);
        System.out.println("STK camera stand-in on 127.0.0.1:" + port + ", SD card " + cam.sd);
    }

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        udp = new DatagramSocket();
        running = true;
        new Thread("stkcam-accept") {
            public void run() {
                while (running) {
                    try {
                        final Socket s = server.accept();
                        synchronized (links) {
                            links.add(s);
                        }
                        new Thread("stkcam-link") {
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }.start();
        new Thread("stkcam-video") {
            public void run() {
                while (running) {
                    sendNextFrame();
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (links) {
            for (Socket s : links) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
        udp.close();
    }

    /** One link: framed requests [type u16][len u16][payload], one framed reply each (none for FF05/FF06). */
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] p = new byte[in.readUnsignedShort()];
                in.readFully(p);
                if (type == 0x00A5 && readDelayMs > 0)
                    Thread.sleep(readDelayMs);
                byte[] reply;
                try {
                    reply = handle(type, p, s.getInetAddress());
                } catch (RuntimeException e) {
                    reply = reply(type, '1');    // a malformed request fails; the link stays up
                }
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // link closed by the phone or by stop()
        } finally {
            synchronized (links) {
                links.remove(s);
            }
        }
    }

    synchronized byte[] handle(int t, byte[] p, InetAddress from) throws IOException {
        switch (t) {
            case 0x0002: {
                int mb = cardPresent ? (int) (cardBytes >> 20) : 0;
                return reply(t, mb & 0xff, mb >> 8, 0, 0, cardError ? 1 : 0);
            }
            case 0x0003: {
                if (!usable())
                    return reply(t, 1);
                String name = writeFile('E', "EVNT", ".AVI", clip(10, frameNo));
                return reply(t, concat(new byte[]{0}, name.getBytes("US-ASCII")));
            }
            case 0x0012:
                return p.length == 1 ? reply(t, 0, recState(), 1, 2, 2, 3, 3, 1, mic) : reply(t, 0, recState());
            case 0x0014:
                return reply(t, 0, resolution);
            case 0x0015:
                return reply(t, 0, recTime >> 8, recTime & 0xff);
            case 0x0025: {
                long free = freeBytes();
                return reply(t, concat(new byte[]{0, 100}, concat(int4(free / (resolution == 3 ? 1250000 : 750000)), int4(free / 300000))));
            }
            case 0x002B:
                return reply(t, 0, mic);
            case 0x0051: {
                if (!usable())
                    return reply(t, '1');
                byte[] photo = jpeg(320, 240, frameNo);
                if (freeBytes() < photo.length)
                    return reply(t, 2);
                writeFile('N', "PHOT", ".JPG", photo);
                return reply(t, '0');
            }
            case 0x0052:
                if (p[0] == 1 && recState() != 0 && recState() != 1)
                    return reply(t, '1');
                recording = p[0] == 1;
                return reply(t, '0');
            case 0x0053: {
                Calendar c = Calendar.getInstance();
                c.set((p[0] & 0xff) | (p[1] & 0xff) << 8, p[2] - 1, p[3], p[4], p[5], p[6]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return reply(t, '0');
            }
            case 0x0054:
                if (recording || (p[0] != 2 && p[0] != 3))
                    return reply(t, '1');
                resolution = p[0];
                return reply(t, '0');
            case 0x0055:
                if (recording)
                    return reply(t, '1');
                recTime = (p[0] & 0xff) << 8 | (p[1] & 0xff);
                return reply(t, '0');
            case 0x005F: {
                if (!cardPresent)
                    return reply(t, '1');
                for (File f : files())
                    f.delete();
                cardError = false;
                return reply(t, '0');
            }
            case 0x006A:
                micGain = p[0];
                return reply(t, '0');
            case 0x006B:
                if (recording)
                    return reply(t, '1');
                mic = p[0];
                return reply(t, '0');
            case 0x00A0:
                return reply(t, Arrays.copyOf(version.getBytes("US-ASCII"), 28));
            case 0x00A1:
                return fileList(t, u32(p, 0), u32(p, 4));
            case 0x00A2:
            case 0x00A3:
            case 0x00A4:
                return reply(t, fileCommand(t, p) ? '0' : '1');
            case 0x00A5:
                return fileRead(t, p);
            case 0xFF05:
                if (p.length >= 3) {
                    peer = from;
                    livePort = u16(p, 1);
                    liveStart = System.currentTimeMillis();
                } else {
                    livePort = -1;
                }
                return null;
            case 0xFF06:
                return null;    // the second (audio) stream is never sent: the phone does not read it
            case 0xFF13: {
                byte[] ap = new byte[164];
                System.arraycopy(ssid.getBytes("US-ASCII"), 0, ap, 0, ssid.length());
                System.arraycopy(password.getBytes("US-ASCII"), 0, ap, 32, password.length());
                ap[162] = (byte) channel;
                return reply(t, ap);
            }
            case 0xFF14: {
                String s = cstr(p, 0, 32), pw = cstr(p, 32, 128);
                if (s.length() == 0 || pw.length() < 8 || p[162] < 1 || p[162] > 14)
                    return reply(t, '1');
                ssid = s;
                password = pw;
                channel = p[162];
                return reply(t, '0');
            }
            case 0xFF19:
                defaults();
                return reply(t, '0');
            case 0xFF27:
                return playback(t, p, from);
            case 0xFF28:
                return custom(t, Arrays.copyOfRange(p, 1, p.length));
            default:
                return reply(t, '1');
        }
    }

    private void defaults() {
        resolution = 3;
        recTime = 60;
        mic = 1;
        micGain = 5;
        gsensor = 2;
        parkingTime = 60;
    }

    private boolean usable() {
        return cardPresent && !cardError;
    }

    // 0 idle, 1 recording, 3 no card, 4 card full, 8 needs format
    private int recState() {
        if (!cardPresent)
            return 3;
        if (cardError)
            return 8;
        if (freeBytes() < (1 << 20))
            return 4;
        return recording ? 1 : 0;
    }

    private long freeBytes() {
        long used = 0;
        for (File f : files())
            used += f.length();
        return cardBytes - used;
    }

    private List<File> files() {
        List<File> all = new ArrayList<File>();
        for (char flag : FLAGS.toCharArray()) {
            String[] names = new File(sd, "" + flag).list();
            if (names == null)
                continue;
            Arrays.sort(names);
            for (String n : names)
                if (n.length() <= 29)
                    all.add(new File(new File(sd, "" + flag), n));
        }
        return all;
    }

    // A name field from the phone: exact, or "<name>_<hexsize>.tmp" cut to 29 characters
    private File lookup(String field) {
        for (File f : files())
            if (f.getName().equals(field) || field.startsWith(f.getName() + "_"))
                return f;
        return null;
    }

    private static char flagOf(File f) {
        return f.getParentFile().getName().charAt(0);
    }

    private String writeFile(char flag, String prefix, String ext, byte[] data) throws IOException {
        File dir = new File(sd, "" + flag);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
        String name;
        int seq = files().size() + 1;
        do {
            name = prefix + stamp + String.format("_%05d", seq++) + ext;
        } while (lookup(name) != null);
        Files.write(new File(dir, name).toPath(), data);
        return name;
    }

    // records of 36 bytes: 2 unused, 29-byte name + key flag, size u32
    private byte[] fileList(int t, int offset, int count) {
        List<File> all = files();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = offset; i < all.size() && i < offset + count; i++) {
            File f = all.get(i);
            byte[] rec = new byte[36];
            byte[] n = f.getName().getBytes();
            System.arraycopy(n, 0, rec, 2, n.length);
            rec[31] = (byte) flagOf(f);
            System.arraycopy(int4(f.length()), 0, rec, 32, 4);
            out.write(rec, 0, 36);
        }
        return reply(t, out.toByteArray());
    }

    // delete, lock (N to E) and unlock (E to N); read-only files refuse all three
    private boolean fileCommand(int t, byte[] p) {
        String name = p.length == 11 && cstr(p, 0, 11).indexOf('.') < 0
                ? cstr(p, 0, 8).trim() + "." + cstr(p, 8, 3).trim() : cstr(p, 1, p.length - 1);
        File f = lookup(name);
        if (f == null || flagOf(f) == 'R')
            return false;
        if (t == 0x00A2)
            return f.delete();
        File dir = new File(sd, t == 0x00A3 ? "E" : "N");
        dir.mkdirs();
        return f.renameTo(new File(dir, f.getName()));
    }

    // long-name read: 00 1E, flag + 29-byte name, offset; reply adds chunk u16 and the bytes
    private byte[] fileRead(int t, byte[] p) throws IOException {
        if (p.length < 36 || p[1] != 0x1E)
            return reply(t, '1');
        String name = cstr(p, 3, 29);
        int offset = u32(p, 32);
        File f = lookup(name);
        byte[] data = null;
        if (f == null && name.endsWith("THN")) {
            String base = name.substring(0, name.length() - 3);
            for (File x : files())
                if (data == null && x.getName().startsWith(base))
                    data = thumbnail(frames(Files.readAllBytes(x.toPath())).get(0));
        }
        long size = data != null ? data.length : f != null ? f.length() : -1;
        if (size < 0 || offset > size)
            return reply(t, '1');
        int n = (int) Math.min(size - offset, CHUNK);
        if (size - offset - n > 0 && size - offset - n < 8)
            n -= 8;    // keep the last chunk at 8 bytes or more, as the phone requires
        byte[] chunk = new byte[n];
        if (data != null) {
            System.arraycopy(data, offset, chunk, 0, n);
        } else {
            RandomAccessFile raf = new RandomAccessFile(f, "r");
            raf.seek(offset);
            raf.readFully(chunk);
            raf.close();
        }
        byte[] head = Arrays.copyOfRange(p, 0, 36);
        return reply(t, concat(concat(head, new byte[]{(byte) (n >> 8), (byte) n}), chunk));
    }

    private byte[] playback(int t, byte[] p, InetAddress from) throws IOException {
        if (p[0] != 1) {
            playFrames = null;
            return reply(t);
        }
        boolean longName = p[1] == 0x24;
        File f = lookup(longName ? cstr(p, 5, 29) : cstr(p, 4, 12));
        List<byte[]> frames = f == null ? new ArrayList<byte[]>() : frames(Files.readAllBytes(f.toPath()));
        if (frames.isEmpty())
            return reply(t, 0, 1, 0, 0, 0, 0);
        int seek = u32(p, longName ? 34 : 16);
        livePort = -1;
        peer = from;
        playPort = u16(p, 2);
        playFrames = frames;
        playIndex = Math.min(seek / FRAME_MS, frames.size() - 1);
        playAt = System.currentTimeMillis() + 300;    // the phone clears its queue after this reply
        return reply(t, concat(new byte[]{0, 0}, int4(frames.size() * FRAME_MS)));
    }

    // FF28: req = cmd 00 len payload chk (chk = byte sum % 255); reply '0' cmd 00 len value... chk
    private byte[] custom(int t, byte[] req) {
        int n = req.length, sum = 0;
        for (int i = 0; i < n - 1; i++)
            sum += req[i] & 0xff;
        if (n < 5 || (req[n - 1] & 0xff) != sum % 255)
            return reply(t, '1');
        int value = req[n - 2] & 0xff;
        byte[] resp;
        switch (req[0] & 0xff) {
            case 0xA2:
                if (value != 60 && value != 120 && value != 180)
                    return reply(t, '1');
                parkingTime = value;
            case 0xA3:
                resp = new byte[]{req[0], 0, 1, (byte) parkingTime, 0};
                break;
            case 0xA5:
                if (value < 1 || value > 3)
                    return reply(t, '1');
                gsensor = value;
            case 0xA4:
                resp = new byte[]{req[0], 0, 1, (byte) gsensor, 0};
                break;
            case 0xA7:
                resp = new byte[]{req[0], 0, 1, (byte) (badCard ? 4 : 0), 0};
                break;
            case 0xAB:
                resp = new byte[]{req[0], 0, 3, (byte) isp[0], (byte) isp[1], (byte) isp[2], 0};
                break;
            default:
                return reply(t, '1');
        }
        sum = 0;
        for (int i = 0; i < resp.length - 1; i++)
            sum += resp[i] & 0xff;
        resp[resp.length - 1] = (byte) (sum % 255);
        return reply(t, concat(new byte[]{'0'}, resp));
    }

    private synchronized void sendNextFrame() {
        try {
            if (playFrames != null) {
                if (System.currentTimeMillis() >= playAt && playIndex < playFrames.size()) {
                    send(playFrames.get(playIndex), playIndex * FRAME_MS, playPort);
                    playIndex++;
                }
            } else if (livePort > 0) {
                send(jpeg(160, 120, liveCount++), System.currentTimeMillis() - liveStart, livePort);
            }
        } catch (IOException e) {
            // the phone's port is gone; the next request sets a new one
        }
    }

    // one frame record (xx xx 00 08 ts len data) in fragments of 1400 bytes, flag 0x7009
    private void send(byte[] jpeg, long ts, int port) throws IOException {
        byte[] frame = concat(concat(new byte[]{0, 0, 0, 8}, int4(ts)), concat(int4(jpeg.length), jpeg));
        int no = ++frameNo;
        for (int off = 0; off < frame.length; off += 1400) {
            int n = Math.min(1400, frame.length - off);
            byte[] d = new byte[20 + n];
            d[0] = 0x70;
            d[1] = 0x09;
            d[2] = (byte) ((16 + n) >> 8);
            d[3] = (byte) (16 + n);
            System.arraycopy(int4(n), 0, d, 4, 4);
            System.arraycopy(int4(off), 0, d, 8, 4);
            System.arraycopy(int4(no), 0, d, 12, 4);
            System.arraycopy(int4(frame.length), 0, d, 16, 4);
            System.arraycopy(frame, off, d, 20, n);
            udp.send(new DatagramPacket(d, d.length, peer, port));
        }
    }

    static byte[] jpeg(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(Color.HSBtoRGB((seed % 12) / 12f, 0.7f, 0.9f)), w, h, Color.DARK_GRAY));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval((seed * 16) % w, h / 3, w / 6, h / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static byte[] clip(int count, int seed) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++)
            out.write(jpeg(160, 120, seed + i));
        return out.toByteArray();
    }

    private static byte[] thumbnail(byte[] jpeg) throws IOException {
        BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
        if (src.getWidth() <= 160)
            return jpeg;
        BufferedImage img = new BufferedImage(160, 160 * src.getHeight() / src.getWidth(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.drawImage(src, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // JPEG frames one after another: FF D8 ... FF D9
    private static List<byte[]> frames(byte[] d) {
        List<byte[]> list = new ArrayList<byte[]>();
        int start = -1;
        for (int i = 0; i + 1 < d.length; i++) {
            if ((d[i] & 0xff) != 0xFF)
                continue;
            if (start < 0 && (d[i + 1] & 0xff) == 0xD8) {
                start = i;
            } else if (start >= 0 && (d[i + 1] & 0xff) == 0xD9) {
                list.add(Arrays.copyOfRange(d, start, i + 2));
                start = -1;
            }
        }
        return list;
    }

    private static byte[] reply(int type, int... payload) {
        byte[] b = new byte[payload.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) payload[i];
        return reply(type, b);
    }

    private static byte[] reply(int type, byte[] payload) {
        byte[] head = {(byte) (type >> 8), (byte) type, (byte) (payload.length >> 8), (byte) payload.length};
        return concat(head, payload);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] int4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    private static int u32(byte[] b, int i) {
        return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
    }

    // ASCII up to the first NUL within len bytes from off
    private static String cstr(byte[] b, int off, int len) {
        int end = off;
        while (end < b.length && end < off + len && b[end] != 0)
            end++;
        return new String(b, off, end - off, java.nio.charset.StandardCharsets.US_ASCII);
    }
}
