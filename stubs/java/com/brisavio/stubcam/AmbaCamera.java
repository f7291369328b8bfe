// Stand-in for the Amba camera device (a dash camera), not the real camera: see the class comment.
package com.brisavio.stubcam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the Amba camera device (the dash camera com.brisavio.remotecamera talks to at
 * 192.168.42.1), written from the client code alone (see the Amba protocol notes). JSON commands
 * {"msg_id","token",...} on one TCP port, answered {"rval","msg_id",...} from its own state; file
 * bytes on a second port, one connection per transfer. One client holds the session at a time; a
 * second is refused (rval -3) and the holder is asked (notification query_session_holder). The SD
 * card (camera path /tmp/SD0/) is a folder with NORMAL, EVENT and PHOTO; an empty folder gets a
 * few sample files. Run alone (after mvn test-compile), on 127.0.0.1:7878 and 8787:
 * java -cp target/classes:$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar com.brisavio.stubcam.AmbaCamera [folder] [card MB]
 */
public class AmbaCamera {

    public static final String SD = "/tmp/SD0/";
    /** Bytes per second of recorded video. */
    public static final int CLIP_RATE = 32 * 1024;
    private static final String[] FOLDERS = {"NORMAL", "EVENT", "PHOTO"};
    /** Share of the card per folder, in percent. */
    private static final int[] QUOTA = {70, 20, 10};

    public final File card;
    /** Transfer speed in bytes per second; 0 sends at once. */
    public volatile int rate = 0;
    /** "normal", "no card", "need format", "write protect" or "fragment"; "full" is computed. */
    public volatile String cardState = "normal";

    private final long capacity;
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    private final Map<String, String[]> options = new LinkedHashMap<String, String[]>();
    private String socFw = "SOC_20190101_V0.9", mcuFw = "MCU_20190101_V0.9";
    private long clockOffset;
    private boolean recording, live;
    private long recordStart;
    private int lastToken, sequence;
    private Link holder;
    private volatile String sending;

    private ServerSocket cmdServer, dataServer;
    private final BlockingQueue<Socket> dataLinks = new LinkedBlockingQueue<Socket>();
    private final List<Link> links = new ArrayList<Link>();

    /** One command connection; token is its session token, 0 without one. */
    private class Link {
        Socket socket;
        int token;

        synchronized void send(String text) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.flush();
        }
    }

    public AmbaCamera(File folder, long cardBytes) throws IOException {
        card = folder != null ? folder : Files.createTempDirectory("ambacam").toFile();
        capacity = cardBytes;
        option("video_resolution", "1280x720 30P 16:9", "HDR 1920x1080 30P 16:9");
        option("micphone", "On", "Off");
        option("sensitivity", "Middle", "Low", "High");
        option("split_time", "3min", "1min", "5min");
        option("startup_recordtime", "60s", "120s", "180s");
        settings.put("wifi_password", "12345678");
        for (String f : FOLDERS) new File(card, f).mkdirs();
        if (files(0).length + files(1).length + files(2).length == 0) {
            clip(0, 3);
            clip(0, 5);
            clip(1, 4);
            photo();
            photo();
        }
    }

    public static void main(String[] args) throws Exception {
        AmbaCamera cam = new AmbaCamera(args.length > 0 ? new File(args[0]) : null,
                (args.length > 1 ? Long.parseLong(args[1]) : 1024) << 20);
        cam.start(7878, 8787);
        System.out.println("Amba camera stand-in on 127.0.0.1:7878/8787, SD card " + cam.card);
    }

    private void option(String type, String... values) {
        options.put(type, values);
        settings.put(type, values[0]);
    }

    public void start(int cmdPort, int dataPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        cmdServer = new ServerSocket();
        cmdServer.setReuseAddress(true);
        cmdServer.bind(new java.net.InetSocketAddress(loopback, cmdPort));
        dataServer = new ServerSocket();
        dataServer.setReuseAddress(true);
        dataServer.bind(new java.net.InetSocketAddress(loopback, dataPort));
        new Thread("ambacam-cmd") {
            public void run() {
                try {
                    while (true) {
                        final Link link = new Link();
                        link.socket = cmdServer.accept();
                        synchronized (links) {
                            links.add(link);
                        }
                        new Thread("ambacam-link") {
                            public void run() {
                                serve(link);
                            }
                        }.start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }.start();
        new Thread("ambacam-data") {
            public void run() {
                try {
                    while (true) dataLinks.add(dataServer.accept());
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }.start();
    }

    public int cmdPort() {
        return cmdServer.getLocalPort();
    }

    public int dataPort() {
        return dataServer.getLocalPort();
    }

    /** Closes the ports and every connection, as when the camera goes away. */
    public void stop() {
        close(cmdServer);
        close(dataServer);
        synchronized (links) {
            for (Link l : links) close(l.socket);
        }
        for (Socket s : dataLinks) close(s);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Reads JSON objects one after another (split by brace depth) and answers each. */
    private void serve(Link link) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(link.socket.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            int depth = 0, c;
            boolean quoted = false, escaped = false;
            while ((c = in.read()) >= 0) {
                if (depth == 0 && c != '{') continue;
                text.append((char) c);
                if (escaped) escaped = false;
                else if (quoted) {
                    escaped = c == '\\';
                    quoted = c != '"';
                } else if (c == '"') quoted = true;
                else if (c == '{') depth++;
                else if (c == '}' && --depth == 0) {
                    JSONObject request = new JSONObject(text.toString());
                    text.setLength(0);
                    JSONObject reply = new JSONObject().put("rval", 0).put("msg_id", request.optInt("msg_id"));
                    Runnable then = answer(link, request, reply);
                    link.send(reply.toString());
                    if (then != null) then.run();
                }
            }
        } catch (IOException | JSONException e) {
            // client gone
        }
        close(link.socket);
        synchronized (this) {
            if (holder == link) {
                holder = null;
                live = false;
            }
        }
        synchronized (links) {
            links.remove(link);
        }
    }

    /** Fills reply; returns work to do after the reply is sent (file transfers). */
    private synchronized Runnable answer(Link link, JSONObject req, JSONObject reply) throws JSONException, IOException {
        int id = req.optInt("msg_id");
        String type = req.optString("type", null), param = req.optString("param", null);
        if (type != null) reply.put("type", type);
        if (id == 257) {
            if (holder != null && holder != link) {
                try {
                    holder.send("{\"msg_id\":7,\"type\":\"query_session_holder\"}");
                } catch (IOException e) {
                    // the holder's connection is closing; it still holds until then
                }
                return fail(reply, -3);
            }
            if (holder == null) link.token = ++lastToken;
            holder = link;
            reply.put("param", link.token);
            return null;
        }
        if (holder != link || req.optInt("token") != link.token) return fail(reply, -4);
        File file = param == null ? null : file(param);
        switch (id) {
            case 258:
                holder = null;
                live = false;
                link.token = 0;
                break;
            case 1:
                String value = "app_status".equals(type) ? (recording ? "record" : "idle") : settings.get(type);
                if (value == null || "wifi_password".equals(type)) return fail(reply, -1);
                reply.put("param", value);
                break;
            case 2:
                if (!set(type, param)) return fail(reply, -1);
                break;
            case 9:
                if (!options.containsKey(param)) return fail(reply, -1);
                reply.put("param", param).put("options", new JSONArray(Arrays.asList(options.get(param))));
                break;
            case 5:
                reply.put("param", ("free".equals(type) ? capacity - used(-1) : capacity) / 1024);
                break;
            case 4:
                if (!"C:".equals(param) || "no card".equals(cardState)) return fail(reply, -1);
                for (int f = 0; f < FOLDERS.length; f++)
                    for (File each : files(f)) each.delete();
                cardState = "normal";
                break;
            case 11:
                reply.put("brand", "Amba stand-in").put("model", "DVR").put("mcu_fw_ver", mcuFw).put("soc_fw_ver", socFw);
                break;
            case 8:
                if (file == null || !file.isFile()) return fail(reply, -1);
                String name = file.getName().replaceFirst("\\.bin$", "");
                if (name.startsWith("MCU")) mcuFw = name;
                else socFw = name;
                break;
            case 513:
            case 514:
                if (!"normal".equals(status()) || recording == (id == 513)) return fail(reply, -1);
                // Unlike a camera that writes while it records, no file appears on the card until
                // recording stops; then the whole recording is written at once, at CLIP_RATE bytes
                // per second of elapsed camera-clock time and at least one second.
                if (id == 514) clip(0, Math.max(1, (now() - recordStart) / 1000));
                recording = id == 513;
                recordStart = now();
                link.send("{\"msg_id\":7,\"type\":\"app_status\",\"param\":\"" + (recording ? "record" : "idle") + "\"}");
                break;
            case 517:
                if (!"normal".equals(status()) || free(1) < 10 * CLIP_RATE) return fail(reply, -1);
                clip(1, 10);
                break;
            case 769:
                if (!"normal".equals(status()) || free(2) < photoSize()) return fail(reply, -1);
                photo();
                break;
            case 0x10000002:
                reply.put("listing", listing(Arrays.asList(FOLDERS).indexOf(String.valueOf(type).toUpperCase())));
                break;
            case 0x10000007:
                reply.put("status", status()).put("sd_path", SD);
                break;
            case 0x10000008:
                int f = Arrays.asList(FOLDERS).indexOf(String.valueOf(type).toUpperCase());
                if (f < 0) return fail(reply, -1);
                reply.put("total", capacity * QUOTA[f] / 100).put("free", free(f));
                break;
            case 1281:
                if (file == null || "write protect".equals(cardState) || !file.delete()) return fail(reply, -1);
                break;
            case 1285:
                if (file == null || !file.isFile()) return fail(reply, -1);
                reply.put("size", file.length()).put("rem_size", file.length());
                return sender(file, param);
            case 1286:
                if (file == null || "write protect".equals(cardState)) return fail(reply, -1);
                return receiver(file, req.optLong("size"));
            case 1287:
                if (param == null || !param.equals(sending)) return fail(reply, -1);
                sending = null;
                break;
            case 259:
            case 260:
                live = id == 259;
                break;
            case 1793:
                break;
            default:
                return fail(reply, -1);
        }
        return null;
    }

    private static Runnable fail(JSONObject reply, int rval) throws JSONException {
        reply.put("rval", rval);
        return null;
    }

    private boolean set(String type, String value) {
        if ("camera_clock".equals(type)) {
            try {
                clockOffset = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime() - System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        if ("wifi_password".equals(type) && value != null && value.length() >= 8
                || options.containsKey(type) && Arrays.asList(options.get(type)).contains(value)) {
            settings.put(type, value);
            return true;
        }
        return false;
    }

    public boolean isLive() {
        return live;
    }

    public String setting(String type) {
        return settings.get(type);
    }

    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private String status() {
        return "normal".equals(cardState) && used(-1) >= capacity ? "full" : cardState;
    }

    /** A camera path under /tmp/SD0/ as a file of the card; null outside it. */
    public File file(String path) {
        if (!path.startsWith(SD) || path.contains("..")) return null;
        return new File(card, path.substring(SD.length()));
    }

    private File[] files(int folder) {
        File[] list = new File(card, FOLDERS[folder]).listFiles();
        if (list == null) return new File[0];
        Arrays.sort(list);
        return list;
    }

    /** Bytes used by one folder, or by the whole card for -1. */
    private long used(int folder) {
        long sum = 0;
        for (int f = 0; f < FOLDERS.length; f++)
            if (folder < 0 || folder == f)
                for (File each : files(f)) sum += each.length();
        return sum;
    }

    private long free(int folder) {
        return Math.max(0, capacity * QUOTA[folder] / 100 - used(folder));
    }

    private int[] size() {
        String[] wh = settings.get("video_resolution").replace("HDR ", "").split(" ")[0].split("x");
        return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
    }

    private int photoSize() {
        return size()[0] * size()[1] / 16;
    }

    private JSONArray listing(int folder) throws JSONException {
        JSONArray list = new JSONArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        boolean hdr = settings.get("video_resolution").startsWith("HDR");
        for (File each : folder < 0 ? new File[0] : files(folder)) {
            list.put(new JSONObject().put("filename", each.getName())
                    .put("starttime", format.format(new Date(each.lastModified())))
                    .put("filesize", String.valueOf(each.length()))
                    .put("length", String.valueOf(folder == 2 ? 0 : each.length() / CLIP_RATE))
                    .put("width", String.valueOf(size()[0])).put("height", String.valueOf(size()[1]))
                    .put("HDR", hdr ? "1" : "0"));
        }
        return list;
    }

    /** Writes a recording of seconds into NORMAL (0) or EVENT (1), named by the camera clock. */
    private void clip(int folder, long seconds) throws IOException {
        write(folder, seconds * CLIP_RATE, ".MP4");
    }

    private void photo() throws IOException {
        write(2, photoSize(), ".JPG");
    }

    private void write(int folder, long bytes, String ext) throws IOException {
        String name = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date(now()))
                + "_" + FOLDERS[folder].substring(0, 3) + "_" + String.format("%05d", ++sequence) + ext;
        File file = new File(new File(card, FOLDERS[folder]), name);
        byte[] data = new byte[(int) bytes];
        // The bytes are pseudo-random, seeded by the sequence number, not encoded video or a JPEG
        // image as a real dash camera records, so a player or image decoder cannot open these
        // files; only their names, sizes and times carry meaning.
        new Random(sequence).nextBytes(data);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        file.setLastModified(now());
    }

    /** Takes the client's data connection for the transfer just accepted. */
    private Socket dataLink() throws IOException {
        try {
            Socket s = dataLinks.poll(3, TimeUnit.SECONDS);
            if (s != null) return s;
        } catch (InterruptedException e) {
            // fall through
        }
        throw new IOException("no data connection");
    }

    /** Sends the file on its own thread, at rate, until done or cancelled (1287). */
    private Runnable sender(final File file, final String path) {
        sending = path;
        return new Runnable() {
            public void run() {
                new Thread("ambacam-send") {
                    public void run() {
                        Socket s = null;
                        try (InputStream in = new FileInputStream(file)) {
                            s = dataLink();
                            OutputStream out = s.getOutputStream();
                            byte[] buffer = new byte[8192];
                            int n;
                            while (path.equals(sending) && (n = in.read(buffer)) > 0) {
                                out.write(buffer, 0, n);
                                if (rate > 0) Thread.sleep(1000L * n / rate);
                            }
                            out.flush();
                        } catch (IOException | InterruptedException e) {
                            // client closed the data connection
                        }
                        synchronized (AmbaCamera.this) {
                            if (path.equals(sending)) sending = null;
                        }
                        close(s);
                    }
                }.start();
            }
        };
    }

    /** Receives size bytes into file before the next command is read. */
    private Runnable receiver(final File file, final long size) {
        return new Runnable() {
            public void run() {
                Socket s = null;
                try (OutputStream out = new FileOutputStream(file)) {
                    s = dataLink();
                    InputStream in = s.getInputStream();
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    while (done < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - done))) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                    }
                } catch (IOException e) {
                    // client gone; the partial file stays
                }
                close(s);
            }
        };
    }
}
