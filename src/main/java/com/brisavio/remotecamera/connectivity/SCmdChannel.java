package com.brisavio.remotecamera.connectivity;

import com.pelvevio.xiamen.dvr.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera's JSON command protocol on one connection. A request is {"msg_id":N,"token":T,...};
 * the camera answers it with {"rval":R,"msg_id":N,...} (R 0 is success) and sends notifications
 * {"msg_id":7,"type":...} at any time. Objects follow one another with no separator. Requests go
 * one at a time from RemoteCam's worker thread; a reader thread takes replies and notifications.
 */
public abstract class SCmdChannel {

    private static final String TAG = "SCmdChannel";
    private static final int REPLY_TIMEOUT_MS = 5000;
    private static final String BROKEN = "broken";

    private IChannelListener mListener;
    private final BlockingQueue<String> mReplies = new LinkedBlockingQueue<String>();
    private volatile InputStream mIn;
    private OutputStream mOut;
    /**
     * Session token from the camera; 0 without a session.
     */
    private int mSessionId;

    SCmdChannel(IChannelListener listener) {
        mListener = listener;
    }

    void setListener(IChannelListener listener) {
        mListener = listener;
    }

    public boolean startSession() {
        JSONObject reply = request(RemoteCam.request(257, null, null));
        if (reply == null) return false;
        int rval = reply.optInt("rval");
        mSessionId = rval == 0 ? reply.optInt("param") : 0;
        // The token, or the camera's refusal (-3 while another client holds the session).
        mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_EVENT_START_SESSION, rval == 0 ? mSessionId : rval);
        return rval == 0;
    }

    public boolean stopSession(String from) {
        JSONObject reply = request(RemoteCam.request(258, null, null));
        if (reply == null || reply.optInt("rval") != 0) return false;
        mSessionId = 0;
        mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_EVENT_STOP_SESSION, mSessionId);
        return true;
    }

    /**
     * Drops the connection without a broken-channel event; the session ends with it.
     */
    public void reset() {
        mIn = null;
        mSessionId = 0;
    }

    /**
     * Starts reading a newly opened connection.
     */
    protected void attach(final InputStream in, OutputStream out) {
        mReplies.clear();
        mOut = out;
        mIn = in;
        new Thread(new Runnable() {
            @Override
            public void run() {
                read(in);
            }
        }, "AmbaCmdReader").start();
    }

    /**
     * Sends request with the token and waits for the reply of the same msg_id. Null when there is
     * none (128 timeout, 132 broken channel, 136 unreadable), the token is not valid (129) or the
     * session is held by another client (135); the error event is raised here.
     */
    public JSONObject request(JSONObject request) {
        try {
            int msgId = request.getInt("msg_id");
            request.put("token", mSessionId);
            if (mIn == null) throw new IOException("not connected");
            mOut.write(request.toString().getBytes("UTF-8"));
            mOut.flush();
            long end = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
            String text;
            while ((text = mReplies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (text == BROKEN) return null;
                JSONObject reply = new JSONObject(text);
                if (reply.optInt("msg_id") != msgId) continue;
                int rval = reply.optInt("rval");
                if (rval == -4) {
                    mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_INVALID_TOKEN, text);
                } else if (rval == -3 && msgId != 257) {
                    mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_SESSION_HELD, text);
                } else {
                    return reply;
                }
                return null;
            }
            mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_TIMEOUT, msgId);
        } catch (IOException e) {
            mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, e.toString());
        } catch (JSONException | InterruptedException e) {
            LogUtils.e(TAG, "request: " + e);
        }
        return null;
    }

    /**
     * Splits the stream into JSON objects by brace depth, outside strings.
     */
    private void read(InputStream in) {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        boolean quoted = false, escaped = false;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            int c;
            while ((c = reader.read()) >= 0) {
                if (depth == 0 && c != '{') continue;
                text.append((char) c);
                if (escaped) {
                    escaped = false;
                } else if (quoted) {
                    escaped = c == '\\';
                    quoted = c != '"';
                } else if (c == '"') {
                    quoted = true;
                } else if (c == '{') {
                    depth++;
                } else if (c == '}' && --depth == 0) {
                    onMessage(text.toString());
                    text.setLength(0);
                }
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "read: " + e);
        }
        // Only the current connection breaking is reported; reset() detaches it first.
        if (in == mIn) {
            mIn = null;
            mReplies.offer(BROKEN);
            mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL, "closed by camera");
        }
    }

    private void onMessage(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (json.optInt("msg_id") != 7) {
                mReplies.offer(text);
            } else if ("query_session_holder".equals(json.optString("type"))) {
                mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER, text);
            } else if ("app_status".equals(json.optString("type"))) {
                mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_EVENT_APP_STATUS, text);
            } else {
                mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_EVENT_LOG, text);
            }
        } catch (JSONException e) {
            mListener.onChannelEvent(IChannelListener.CMD_CHANNEL_ERROR_BAD_REPLY, text);
        }
    }
}
