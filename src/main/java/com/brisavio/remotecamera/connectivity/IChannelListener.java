/*
 * The callback through which the command channel and RemoteCam report replies, camera
 * notifications, transfer progress and stream state. Each event ID fixes what eventParam carries:
 * reply text, a JSONObject, an Integer, a path or an error string.
 */
package com.brisavio.remotecamera.connectivity;

/**
 * Error codes sit at 128 to 136, apart from the command event IDs below them, so both share one
 * eventID range; data-channel (512 and up) and stream (1024 and up) events lie above.
 */
public interface IChannelListener {

    /**
     * Raised with the request's msg_id as eventParam when no reply with that msg_id arrives within
     * the reply timeout.
     */
    public final static int CMD_CHANNEL_ERROR_TIMEOUT = 128;
    public final static int CMD_CHANNEL_ERROR_INVALID_TOKEN = 129;
    /**
     * eventParam is the exception text, or "closed by camera" when the reader reaches the end of
     * the stream.
     */
    public final static int CMD_CHANNEL_ERROR_BROKEN_CHANNEL = 132;
    /**
     * Raised with an error string when a session call runs under any connectivity type other than
     * Wi-Fi to Wi-Fi.
     */
    public final static int CMD_CHANNEL_EVENT_SHOW_ALERT = 4;
    public final static int CMD_CHANNEL_EVENT_LOG = 3;
    /**
     * eventParam is the session token on success, or the camera's nonzero rval.
     */
    public final static int CMD_CHANNEL_EVENT_START_SESSION = 23;
    public final static int CMD_CHANNEL_EVENT_STOP_SESSION = 24;
    public final static int CMD_CHANNEL_ERROR_SESSION_HELD = 135;
    public final static int CMD_CHANNEL_ERROR_BAD_REPLY = 136;
    public final static int CMD_CHANNEL_EVENT_GET_SETTING = 1;
    public final static int CMD_CHANNEL_EVENT_DEL = 6;
    public final static int CMD_CHANNEL_EVENT_SET_SETTING = 12;
    public final static int CMD_CHANNEL_EVENT_GET_SPACE = 15;
    public final static int CMD_CHANNEL_EVENT_GET_DEVINFO = 17;
    public final static int CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER = 40;
    public final static int CMD_CHANNEL_EVENT_CANCEL_XFER = 48;
    public final static int CMD_CHANNEL_EVENT_TAKE_PHOTO = 49;
    public final static int CMD_CHANNEL_EVENT_APP_STATUS = 51;
    public final static int CMD_CHANNEL_EVENT_URGENT_RECORD = 52;
    public final static int CMD_CHANNEL_EVENT_SD_STATUS = 56;
    public final static int CMD_CHANNEL_EVENT_SD_CAPACITY = 57;
    /**
     * This equals 0x10000002, the msg_id that getAmbaSDFileList sends, so it lies far above every
     * range named above.
     */
    public final static int CMD_CHANNEL_EVENT_LS_MEDIA = 268435458;
    public final static int DATA_CHANNEL_EVENT_GET_START = 512;
    public final static int DATA_CHANNEL_EVENT_GET_PROGRESS = 513;
    public final static int DATA_CHANNEL_EVENT_GET_FINISH = 514;
    /**
     * The reply's long size, cast to int.
     */
    public final static int DATA_CHANNEL_EVENT_GET_FILE_SIZE = 519;
    public final static int STREAM_CHANNEL_EVENT_BUFFERING = 1024;
    public final static int STREAM_CHANNEL_EVENT_PLAYING = 1025;
    public final static int STREAM_CHANNEL_ERROR_PLAYING = 1026;


    /**
     * RemoteCam's own implementation passes on only eventID and eventParam.
     */
    public void onChannelEvent(int eventID, Object eventParam,  String... parms);

}
