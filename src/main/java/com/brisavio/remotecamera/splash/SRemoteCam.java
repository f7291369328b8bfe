package com.brisavio.remotecamera.splash;

import android.content.Context;

import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.utils.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SRemoteCam implements  SIChannelListener {

    public final static int CAM_CONNECTIVITY_INVALID = 0;
    public final static int CAM_CONNECTIVITY_BT_BT = 1;
    public final static int CAM_CONNECTIVITY_WIFI_WIFI = 3;
    public final static int CAM_CONNECTIVITY_BT_WIFI = 4;
    public final static int CAM_CONNECTIVITY_BLE = 5;

    private int mConnectivityType;

    public Boolean uiStatusSessionFlag;


    private SCmdChannel mCmdChannel;

    /**
     * Static, so all instances share one worker thread: session start and stop calls run one at a
     * time, in the order submitted, off the caller's thread.
     */
    private final static ExecutorService worker = Executors.newSingleThreadExecutor();

    private String mPutFileName;
    private String mGetFileName;
    private String mZoomInfoType;
    private Boolean mfDataChannelConnected;


    private String mWifiSSIDRequested;
    private String mWifiSSIDConnected;
    private String mWifiHostURL;
    private String mWifiIpAddr;

    private String mSDCardDirectory;

    private static SCmdChannelWIFI mCmdChannelWIFI;

    public String lastCommandResponse;

    private SIChannelListener mListener;

    private Context mContext;
    private static final String TAG = "RemoteCam";


    public SRemoteCam(Context context) {
        mContext = context;
        mConnectivityType = CAM_CONNECTIVITY_INVALID;

        // The WIFI channel is static and created by the first instance only, so its listener stays
        // that instance and the default address is set once.
        if(mCmdChannelWIFI == null) {
            mCmdChannelWIFI = new SCmdChannelWIFI(this);
            setWifiIP("192.168.42.1",7878,8787);
        }
    }

    public void reset() {
        mWifiSSIDConnected =  null;
        mSDCardDirectory = null;
        mfDataChannelConnected = false;
        if(mCmdChannel != null)
            mCmdChannel.reset();
    }

    public SRemoteCam setWifiIP(String ip, int cmd_port, int data_port) {
        mWifiHostURL = ip;
        mCmdChannelWIFI.setIP(ip,  cmd_port);
        return this;
    }

    public SRemoteCam setConnectivity(int connectivityType) {
        // Only a real change of type resets state and forces the next session call to reconnect.
        if(mConnectivityType != connectivityType) {
            reset();
            mConnectivityType = connectivityType;
        }
        return this;
    }

    public SRemoteCam setWifiInfo(String ssid, String ipAddr) {
        mWifiSSIDRequested = ssid;
        mWifiIpAddr = ipAddr;
        return this;

    }

    public SRemoteCam setChannelListener(SIChannelListener listener) {
        mListener = listener;
        return this;
    }


    public void startSession() {

        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                uiStatusSessionFlag = mCmdChannel.startSession();
            }
        });
    }



    public void stopSession(String str) {
        LogUtils.e("stopSession","stopSession-------------from=="+str);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (connectToCmdChannel() == false) return;
                if(mCmdChannel.stopSession(str)) {
                    // The flag keeps its value when the stop request fails.
                    uiStatusSessionFlag = false;
                }
            }
        });

    }



    /**
     * Only eventID and eventParam are forwarded; any parms are dropped.
     */
    @Override
    public void onSChannelEvent(int eventID, Object eventParam,  String... parms){
        if(mListener !=null) {
            mListener.onSChannelEvent(eventID, eventParam);
        }
    }

    private boolean connectToCmdWIFI() {
        LogUtils.e(TAG,"mWifiSSIDRequested=="+mWifiSSIDRequested+"     mWifiSSIDConnected=="+mWifiSSIDConnected);
        // mWifiSSIDRequested must be set through setWifiInfo first, or this throws on the worker
        // thread.
        if(mWifiSSIDRequested.equals(mWifiSSIDConnected) == true)
            return true;

        // Cleared before connecting so a failed attempt leaves no stale match that would skip the
        // next retry.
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
            // Every type other than CAM_CONNECTIVITY_WIFI_WIFI fails and shows an alert.
            if(mListener != null) {
                String error = mContext.getString(R.string.invalid_connect_error);
                mListener.onSChannelEvent(CMD_CHANNEL_EVENT_SHOW_ALERT, error);
            }
            return false;
        }
    }

}
