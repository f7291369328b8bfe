package com.brisavio.remotecamera.splash;

/**
 * Error codes sit at 128 and above, apart from the event IDs below, so both share one eventID
 * range.
 */
public interface SIChannelListener {

    public final static int CMD_CHANNEL_ERROR_TIMEOUT = 128;
    public final static int CMD_CHANNEL_ERROR_INVALID_TOKEN = 129;
    public final static int CMD_CHANNEL_ERROR_BROKEN_CHANNEL = 132;
    public final static int CMD_CHANNEL_EVENT_SHOW_ALERT = 4;
    public final static int CMD_CHANNEL_EVENT_LOG = 3;
    public final static int CMD_CHANNEL_EVENT_START_SESSION = 23;
    public final static int CMD_CHANNEL_EVENT_STOP_SESSION = 24;


    public void onSChannelEvent(int eventID, Object eventParam,  String... parms);

}
