/*
 * RemoteCam turns app actions into JSON requests for the camera and passes the replies, and the
 * channel's own events, to one listener. Each request runs on a single static worker thread, so
 * requests from every instance go out one at a time in call order. Each worker task first makes
 * sure the Wi-Fi command channel is connected, then sends a request built by request(), then
 * raises an event with the reply. For file transfers, transferRequest opens a second socket to the
 * data port once the camera accepts. A download copies its bytes on its own thread and is stopped
 * by bumping mTransfer. Before any request, callers must set CAM_CONNECTIVITY_WIFI_WIFI through
 * setConnectivity and an SSID through setWifiInfo.
 */
package com.brisavio.remotecamera.connectivity;

import android.content.Context;
import android.os.Environment;

import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteCam implements  IChannelListener {

    /**
     * Only CAM_CONNECTIVITY_WIFI_WIFI lets requests through connectToCmdChannel; every other value
     * makes each request raise the invalid-connection alert instead.
     */
    public final static int CAM_CONNECTIVITY_INVALID = 0;
    public final static int CAM_CONNECTIVITY_BT_BT = 1;
    public final static int CAM_CONNECTIVITY_WIFI_WIFI = 3;
    public final static int CAM_CONNECTIVITY_BT_WIFI = 4;
    public final static int CAM_CONNECTIVITY_BLE = 5;

    private int mConnectivityType;

    /**
     * Holds startSession's result and becomes false after a successful stopSession; it stays null
     * until the first startSession task finishes, and only the worker thread writes it.
     */
    public Boolean uiStatusSessionFlag;


    /**
     * Null until the first successful Wi-Fi connect; after that it is always mCmdChannelWIFI.
     */
    private SCmdChannel mCmdChannel;

    /**
     * Static, so every RemoteCam shares one queue; the channel depends on this, because it waits
     * for a single reply at a time.
     */
    private final static ExecutorService worker = Executors.newSingleThreadExecutor();

    private String mPutFileName;
    private String mGetFileName;
    private String mZoomInfoType;
    private Boolean mfDataChannelConnected;
    /**
     * Opened by transferRequest for each transfer and closed by resetDataChannel; a newer transfer
     * replaces the reference.
     */
    private Socket mDataSocket;
    /**
     * The port the data sockets connect to, separate from the command port; the first instance
     * sets 8787.
     */
    private int mWifiDataPort;
    /**
     * Bumped by cancelGetFile, so the running download stops without its finish event.
     */
    private volatile int mTransfer;
    /**
     * Gates actionQuerySessionHolder, which sends nothing while this is false.
     */
    private boolean mQuerySessionFlag;


    /**
     * connectToCmdWIFI skips reconnecting while the requested and connected SSIDs are equal; reset
     * clears the connected one, which forces a reconnect on the next request.
     */
    private String mWifiSSIDRequested;
    private String mWifiSSIDConnected;
    /**
     * Host for the data sockets, set together with the command channel's address in setWifiIP.
     */
    private String mWifiHostURL;
    private String mWifiIpAddr;

    /**
     * Updated from any reply that carries sd_path, not only from SD status replies.
     */
    private String mSDCardDirectory;

    private static SCmdChannelWIFI mCmdChannelWIFI;

    /**
     * Raw text of the latest reply kept by command, cancelGetFile or transferRequest; the worker
     * thread writes it.
     */
    public String lastCommandResponse;

    private IChannelListener mListener;

    private Context mContext;
    private static final String TAG = "RemoteCam";


    public RemoteCam(Context context) {
        mContext = context;
        mConnectivityType = CAM_CONNECTIVITY_INVALID;

        // The WIFI channel is static and created by the first instance only, with the default
        // address; its events go to the newest instance, the one the service holds.
        if(mCmdChannelWIFI == null) {
            mCmdChannelWIFI = new SCmdChannelWIFI(this);
            setWifiIP(IntenetUrl.HOST,7878,8787);
        }
        mCmdChannelWIFI.setListener(this);
    }

    /**
     * Runs on the caller's thread, not the worker; clearing the connected SSID makes the next
     * request reconnect, and the channel reset drops the connection and its session token.
     */
    public void reset() {
        mWifiSSIDConnected =  null;
        mSDCardDirectory = null;
        mfDataChannelConnected = false;
        if(mCmdChannel != null)
            mCmdChannel.reset();
    }

    /**
     * The new address takes effect on the next connect, and that happens only once the connected
     * SSID no longer matches the requested one.
     */
    public RemoteCam setWifiIP(String ip, int cmd_port, int data_port) {
        mWifiHostURL = ip;
        mWifiDataPort = data_port;
        mCmdChannelWIFI.setIP(ip,  cmd_port);
        return this;
    }

    /**
     * A real change of type resets the connection; setting the same type again keeps it.
     */
    public RemoteCam setConnectivity(int connectivityType) {
        if(mConnectivityType != connectivityType) {
            reset();
            mConnectivityType = connectivityType;
        }
        return this;
    }

    /**
     * The SSID must be set before the first request, because connectToCmdWIFI calls equals on it.
     */
    public RemoteCam setWifiInfo(String ssid, String ipAddr) {
        mWifiSSIDRequested = ssid;
        mWifiIpAddr = ipAddr;
        return this;

    }

    /**
     * Every event from this class and its channel is forwarded here; with no listener they are
     * dropped.
     */
    public RemoteCam setChannelListener(IChannelListener listener) {
        mListener = listener;
        return this;
    }


    public void startSession() {

        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                // The channel raises the session-start event itself, with the token or the
                // camera's refusal code.
                uiStatusSessionFlag = mCmdChannel.startSession();
            }
        });
    }



    public void stopSession(String from) {
        LogUtils.e("stopSession","stopSession-------------from=="+from);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                // The flag is cleared only when the camera accepts the stop; a timeout or a
                // refusal leaves it as it was.
                if(mCmdChannel.stopSession(from)) {
                    uiStatusSessionFlag = false;
                }
            }
        });

    }



    public void setQuerySessionFlag(boolean flag) {
        mQuerySessionFlag = flag;
    }

    public void debugLastCmdResponse(String from) {
        LogUtils.e(TAG, "debugLastCmdResponse from==" + from + "  last==" + lastCommandResponse);
    }

    /**
     * The camera asks the holder when another client wants the session (event 40); the answer
     * keeps it here, and is sent only while the query flag is set.
     */
    public void actionQuerySessionHolder() {
        // Message 1793 is the holder's answer; its reply goes out as text under the log event.
        if (mQuerySessionFlag)
            command(request(1793, null, null), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void getAmbaSDFileList(String type) {
        // The list reply goes to the listener as text, not as a JSONObject.
        command(request(0x10000002, type, null), CMD_CHANNEL_EVENT_LS_MEDIA, true);
    }

    public void takePhoto() {
        command(request(769, null, null), CMD_CHANNEL_EVENT_TAKE_PHOTO, true);
    }

    public void urgentRecord() {
        command(request(517, null, null), CMD_CHANNEL_EVENT_URGENT_RECORD, true);
    }

    public void deleteFile(String path) {
        // The delete reply goes out as a JSONObject, so listeners read rval from it directly.
        command(request(1281, null, path), CMD_CHANNEL_EVENT_DEL, false);
    }

    public void getVideoResolution() {
        // Message 1 reads the setting named by type; all these getters share the GET_SETTING event
        // and deliver a JSONObject.
        command(request(1, "video_resolution", null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void getMicPhoneStatus() {
        command(request(1, IntenetUrl.MICPHONE, null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void getSensitivity() {
        command(request(1, IntenetUrl.SENSITIVITY, null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void getStartupRecordTime() {
        command(request(1, "startup_recordtime", null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void getSplitTime() {
        command(request(1, IntenetUrl.SPLIT_TIME, null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void appStatus() {
        command(request(1, "app_status", null), CMD_CHANNEL_EVENT_GET_SETTING, false);
    }

    public void setAmbaSetting(String key, String value) {
        // Message 2 carries the key as type and the value as param; a null value leaves param out
        // of the request.
        command(request(2, key, value), CMD_CHANNEL_EVENT_SET_SETTING, false);
    }

    public void setMicphoneStatusset(String key, String value) {
        setAmbaSetting(key, value);
    }

    public void setVideoResolution(String key, String value) {
        setAmbaSetting(key, value);
    }

    public void setPassword(String password) {
        setAmbaSetting("wifi_password", password);
    }

    /**
     * setting is "type=value".
     */
    public void setSetting(String setting) {
        // The text is split at the first '=': "a=b=c" gives key "a" and value "b=c", while "a"
        // with no '=' gives key "a" and a null value.
        int i = setting.indexOf('=');
        setAmbaSetting(i < 0 ? setting : setting.substring(0, i), i < 0 ? null : setting.substring(i + 1));
    }

    public void getSettingOptions(String setting) {
        command(request(9, null, setting), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void getTotalDiskSpace() {
        command(request(5, "total", null), CMD_CHANNEL_EVENT_GET_SPACE, true);
    }

    public void getAmbaSDStatus() {
        command(request(0x10000007, null, null), CMD_CHANNEL_EVENT_SD_STATUS, true);
    }

    public void getSDCapacity(String type, String from) {
        // type goes into the request; from is not used.
        command(request(0x10000008, type, null), CMD_CHANNEL_EVENT_SD_CAPACITY, true);
    }

    /**
     * The card's folder on the camera, from the last SD status reply; null before one.
     */
    public String sdCardDirectory() {
        return mSDCardDirectory;
    }

    public void formatSD(String slot) {
        command(request(4, null, slot), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void startRecord() {
        command(request(513, null, null), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void stopRecord() {
        command(request(514, null, null), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void burnFW(String path) {
        command(request(8, null, path), CMD_CHANNEL_EVENT_LOG, true);
    }

    public void getDeviceInfo(String from) {
        command(request(11, null, null), CMD_CHANNEL_EVENT_GET_DEVINFO, false);
    }

    public void stopLiveStream(String from) {
        command(request(260, null, null), CMD_CHANNEL_EVENT_LOG, true);
    }

    /**
     * The camera starts its RTSP stream on 259; the stream's state goes out as the stream events
     * with the stream's URL, which the native player behind AmbaStreamView plays.
     */
    public void startLiveStream() {
        // BUFFERING is raised before the request, so the listener sees it even when the camera
        // never answers; a missing reply counts as a playing error.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                String url = IntenetUrl.HOST_PATH_RTSP + "/live";
                onChannelEvent(STREAM_CHANNEL_EVENT_BUFFERING, url);
                JSONObject reply = mCmdChannel.request(request(259, null, null));
                onChannelEvent(reply != null && reply.optInt("rval") == 0
                        ? STREAM_CHANNEL_EVENT_PLAYING : STREAM_CHANNEL_ERROR_PLAYING, url);
            }
        });
    }

    /**
     * Saves the camera file to DCIM/<subdir>/<name>: events 512 (path), 519 (size), 513 (percent)
     * and 514 (local path, also when the transfer broke, so its length tells).
     */
    public void getFile(final String path) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                // On refusal or a failed data socket, no transfer event is raised.
                JSONObject reply = transferRequest(request(1285, null, path));
                if (reply == null) return;
                File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM/" + mContext.getString(R.string.subdir));
                dir.mkdirs();
                // Keeps the text after the last '/': "/a/b/C.MP4" gives "C.MP4", and a path with
                // no '/' is used whole.
                final File file = new File(dir, path.substring(path.lastIndexOf('/') + 1));
                // Missing size gives 0; copy then reads nothing and the file is left empty.
                final long size = reply.optLong("size");
                // Becomes stale as soon as cancelGetFile or another getFile increments mTransfer.
                final int transfer = ++mTransfer;
                onChannelEvent(DATA_CHANNEL_EVENT_GET_START, path);
                onChannelEvent(DATA_CHANNEL_EVENT_GET_FILE_SIZE, (int) size);
                // Captured so that a later transfer replacing mDataSocket cannot change the socket
                // this thread reads.
                final Socket socket = mDataSocket;
                // Copies on its own thread, so the worker stays free for other commands such as
                // the cancel request.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try (OutputStream out = new FileOutputStream(file)) {
                            copy(socket.getInputStream(), out, size, transfer);
                        } catch (IOException e) {
                            LogUtils.e(TAG, "getFile: " + e);
                        }
                        // A stale download neither closes the data socket, which may now belong to
                        // a newer transfer, nor raises the finish event.
                        if (transfer == mTransfer) {
                            resetDataChannel();
                            onChannelEvent(DATA_CHANNEL_EVENT_GET_FINISH, file.getPath());
                        }
                    }
                }, "AmbaGetFile").start();
            }
        });
    }

    /**
     * Stops the running download quietly, then asks the camera to stop; its reply is event 48.
     */
    public void cancelGetFile(String path) {
        // Incremented at once on the caller's thread, so the copy loop stops at its next check,
        // before the camera is even asked.
        mTransfer++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                JSONObject reply = mCmdChannel.request(request(1287, null, path));
                // The data socket closes even when the camera does not answer.
                resetDataChannel();
                if (reply != null) {
                    lastCommandResponse = reply.toString();
                    onChannelEvent(CMD_CHANNEL_EVENT_CANCEL_XFER, lastCommandResponse);
                }
            }
        });
    }

    /**
     * Sends a local file to the camera path target: events 512 (target), 513 and 514 (source).
     */
    public void putFile(final String source, final String target) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                File file = new File(source);
                JSONObject request = request(1286, null, target);
                try {
                    // The camera gets the byte count before any data is sent.
                    request.put("size", file.length());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (transferRequest(request) == null) return;
                onChannelEvent(DATA_CHANNEL_EVENT_GET_START, target);
                try (InputStream in = new FileInputStream(file)) {
                    // Runs on the worker, so later commands wait until the upload ends. Passing
                    // the current mTransfer lets cancelGetFile stop it too.
                    copy(in, mDataSocket.getOutputStream(), file.length(), mTransfer);
                    // Raised whenever copy returns, including when a cancel or an early end of the
                    // source cut it short.
                    onChannelEvent(DATA_CHANNEL_EVENT_GET_FINISH, source);
                } catch (IOException e) {
                    LogUtils.e(TAG, "putFile: " + e);
                }
                resetDataChannel();
            }
        });
    }

    public void resetDataChannel() {
        try {
            if (mDataSocket != null)
                mDataSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a get or put request; once the camera accepts it, opens the data channel the bytes
     * go on. Null when refused (logged as event 3) or when the data channel cannot open (132).
     */
    private JSONObject transferRequest(JSONObject request) {
        JSONObject reply = mCmdChannel.request(request);
        if (reply == null) return null;
        lastCommandResponse = reply.toString();
        if (reply.optInt("rval") != 0) {
            onChannelEvent(CMD_CHANNEL_EVENT_LOG, lastCommandResponse);
            return null;
        }
        try {
            // Each transfer opens a fresh connection to the data port.
            mDataSocket = new Socket(mWifiHostURL, mWifiDataPort);
            return reply;
        } catch (IOException e) {
            onChannelEvent(CMD_CHANNEL_ERROR_BROKEN_CHANNEL, e.toString());
            return null;
        }
    }

    /**
     * Copies size bytes, raising 513 at each new percent; stops early once transfer is stale.
     */
    private void copy(InputStream in, OutputStream out, long size, int transfer) throws IOException {
        // The loop stops once size bytes have moved, the stream ends, or transfer goes stale.
        byte[] buffer = new byte[16 * 1024];
        long done = 0;
        int percent = -1;
        while (done < size && transfer == mTransfer) {
            // Each read is capped at the bytes still expected, so it never takes more than size
            // from the stream.
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, size - done));
            if (n < 0) break;
            out.write(buffer, 0, n);
            done += n;
            // With size 200000, the first 16384-byte chunk gives 8 and raises 513 with 8; later
            // chunks raise it only when the whole percent changes. A size of 0 never enters the
            // loop, so there is no division.
            if (done * 100 / size != percent) {
                percent = (int) (done * 100 / size);
                onChannelEvent(DATA_CHANNEL_EVENT_GET_PROGRESS, percent);
            }
        }
        out.flush();
    }

    /**
     * Sends request on the worker thread and raises eventID with the reply, as a JSONObject or,
     * when asText, as its text. Errors are raised by the channel.
     */
    private void command(final JSONObject request, final int eventID, final boolean asText) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                JSONObject reply = mCmdChannel.request(request);
                if (reply == null) return;
                lastCommandResponse = reply.toString();
                // Any reply carrying sd_path updates the card folder, whatever event it was sent
                // for.
                if (reply.has("sd_path"))
                    mSDCardDirectory = reply.optString("sd_path");
                onChannelEvent(eventID, asText ? lastCommandResponse : reply);
            }
        });
    }

    /**
     * request(1, "video_resolution", null) gives {"msg_id":1,"type":"video_resolution"}; the
     * channel adds the token when sending. On a JSON error, whatever was already put is returned.
     */
    static JSONObject request(int msgId, String type, Object param) {
        JSONObject request = new JSONObject();
        try {
            request.put("msg_id", msgId);
            if (type != null)
                request.put("type", type);
            if (param != null)
                request.put("param", param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    @Override
    public void onChannelEvent(int eventID, Object eventParam,  String... parms){
        if(mListener !=null) {
            // Extra parms are dropped; only the id and the parameter reach the listener.
            mListener.onChannelEvent(eventID, eventParam);
        }
    }

    private boolean connectToCmdWIFI() {
        LogUtils.e(TAG,"mWifiSSIDRequested=="+mWifiSSIDRequested+"     mWifiSSIDConnected=="+mWifiSSIDConnected);
        // A match returns true without checking the socket. If the connection has broken, the
        // channel's request then reports a broken channel until reset clears the connected SSID.
        if(mWifiSSIDRequested.equals(mWifiSSIDConnected) == true)
            return true;

        // Cleared first, so a failed connect leaves the next call trying again.
        mWifiSSIDConnected = null;
        if(mCmdChannelWIFI.connect()) {
            mCmdChannel = mCmdChannelWIFI;
            mWifiSSIDConnected = mWifiSSIDRequested;
            return true;
        }
        return false;
    }

    private boolean connectToCmdChannel() {
        if(mConnectivityType == CAM_CONNECTIVITY_WIFI_WIFI) {
            return connectToCmdWIFI();
        } else {
            if(mListener != null) {
                // Each request made under a non-Wi-Fi type raises this alert again.
                String error = mContext.getString(R.string.invalid_connect_error);
                mListener.onChannelEvent(CMD_CHANNEL_EVENT_SHOW_ALERT, error);
            }
            return false;
        }
    }

}
