/*
 * Keeps a bound Android service connected to a Wi-Fi dash camera, using one of two paths chosen by
 * BaseApplication.getIsAmba(). On the STK path, startStk sets up the AVAPIs/IOCTLAPIs SDK and
 * starts several workers: a command thread that turns each control reply into a MSG_CMD_RESP
 * message for MyHandler on the main thread, a video thread that passes frames to the registered
 * listeners, a repeating timer that polls record state, and a monitor thread that asks for a
 * client reset after a long run without frames. Setting changes follow a fixed chain: stop
 * recording, send the setting, read it back, then restart recording, tracked by fromFlag and the
 * isSet flags. The static m_recstate and m_bConnectedOK are shared by these threads and the
 * handler. Activities bind through LocalBinder and register callbacks with the setters, and the
 * RemoteCam wrappers act only while Wi-Fi is on the expected network.
 */
package com.pelvevio.xiamen.dvr.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisavio.remotecamera.connectivity.IChannelListener;
import com.brisavio.remotecamera.connectivity.RemoteCam;
import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;
import com.eltavo.StkCamSDK.IOCTLAPIs;
import com.eltavo.stkcamviewer.WifiAdmin;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class ReceivedDvrDataService extends Service {

    private static final String TAG = ReceivedDvrDataService.class.getSimpleName();
    /**
     * Preference key that startAmba reads (default 3) and passes to RemoteCam.setConnectivity.
     */
    static final String KEY_CONNECTIVITY_TYPE = "connectivity_type";

    /**
     * Set to 1 by the video thread after 3000 ms without a frame and back to 0 on the next frame.
     * monitorSSID polls it once a second to decide on a reset.
     */
    private int m_linkerror = 0;
    /**
     * Last record state the device reported. It is static and starts at 3, which startRecVideo and
     * stopRecVideo treat as no card, so neither sends anything until the first record-state reply
     * changes it.
     */
    public static int m_recstate = 3;
    public static final int SNAPPING_IN_REMOTE = 4;
    public static final int SDCARD_NOCARD = 8;//no sd card
    public static final int SDCARD_ERROR = 32;
    /**
     * When 1, startStk launches the monitorSSID thread after a successful SDK init.
     */
    public static int g_SupportWifiResetPushSocketReset = 1;
    /**
     * Only the value "UDP" makes startStk call IOCTL_ConnectUdp_ByAddress.
     */
    public static String myLanProtocol = "UDP";
    public int m_wifichannel;
    public static String m_mcu_version;
    public String m_wifi_ssid;
    public String m_wifi_password;
    /**
     * The handler sets this to true on the first command reply, and resetSocketView sets it to
     * false. WaitSocketConnected polls it. It is static, so it is shared by every instance and
     * thread.
     */
    public static boolean m_bConnectedOK = false;
    /**
     * A value of 1 ends the monitorSSID loop within about a second. avapiStop sets it and
     * avapiResume clears it.
     */
    private int m_exit_flag = 0;
    /**
     * Set by resetSocketView so that the next command reply reruns loadFWInfoOnce after the client
     * reset.
     */
    private int m_reset_flag = 0;
    private VideoThread vthread = null;
    private static final int FRAME_MAX_LENGTH = 200000;
    /**
     * One reused buffer that the video thread fills on every avRecvFrameData call. Listeners see
     * it directly, so its contents are valid only until the next receive.
     */
    private byte[] frameBuffer = new byte[FRAME_MAX_LENGTH];
    private CmdThread cthread = null;
    /**
     * Handler message codes. For MSG_CMD_RESP, arg1 holds the IOCtrl type and obj holds a copy of
     * the reply payload.
     */
    private static final int MSG_LOADFWONCE = 516;
    public static final int MSG_CMD_RESP = 40963;
    public static final int MSG_RESETSOCKETVIEW = 769;
    public static String m_sdk_version;
    /**
     * Both the STK and the other-path status timers use this one timer/task pair, so at most one
     * of them runs at a time. timerCount counts the ticks of that shared timer.
     */
    public Timer timer = null;
    public TimerTask task = null;
    public int timerCount = 0;
    public static final int RECORDING_STOP = 0;
    public static final int RECORDING_IN_REMOTE = 1;
    public static final int RECORDING_IN_LOCAL = 2;

    /**
     * ORed into JudgeRecording as RECORDING_IN_LOCAL when true.
     */
    public boolean m_bLocalRecording = false;
    public static final int SDCARD_FULL = 16;
    public static final int SDCARD_FORMAT = 64;//sd card format need
    /**
     * Receive buffer reused by CmdThread on every call. Each reply is copied out of it before it
     * is posted, because the next receive overwrites it.
     */
    byte[] cmdBuffer = new byte[1024];
    /**
     * Received frames per second, averaged over windows of a little over 5 s and written by the
     * video thread.
     */
    public float gRxFrameRate = 0.0F;
    private IBinder mBinder = new LocalBinder();
    /**
     * Result of avInitialize in startStk. Every STK send method checks res == 0 before calling
     * avSendIOCtrl, so a failed init suppresses all device commands.
     */
    private int res;
    private ambaReturnScroofullListener mAmbaReturnScroofullListener;
    private ambaReturnMainListener mAmbaReturnMainListener;
    private AmbaListMediaListener mAmbaListMediaListener;
    private boolean isAudioPress = false;
    /**
     * Set by needFwInfoOnce. The video thread clears it on the first frame it receives and posts
     * MSG_LOADFWONCE, so the firmware info is reloaded only once the stream is actually
     * delivering.
     */
    private int m_loadFWInfoOnce_flag = 0;
    private showLoadingListener mShowLoadingListener;
    /**
     * Both start at -1. mCruCardStatues is only ever set to 4 on a bad-card report, so the
     * bad-card toast shows when the status first becomes 4 and not on later identical reports.
     */
    private int mPreCardStatues = -1;
    private int mCruCardStatues = -1;
    /**
     * Created while the service object is built on the main thread, so handleMessage runs on the
     * main looper. It holds the service only weakly, so a queued message does not keep the service
     * alive.
     */
    private MyHandler myHandler = new MyHandler(this);
    private WifiManager wifiManager = null;
    private ConnectivityManager manager;
    private int mConnectivityType;
    private RemoteCam mRemoteCam;
    private LinkWifi linkWifi;

    /**
     * Every bind gets the same LocalBinder, through which clients reach this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.e(TAG, "onBind-----------");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.e(TAG, "onUnbind-----------");
        return super.onUnbind(intent);
    }

    /**
     * The receiver is registered in onCreate on either path, since the app may switch to STK
     * after the service was created on the Amba path.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.e(TAG, "onDestroy-----------");

        unregisterReceiver(outListFileListStatusReceiver);
        // The status timer and the video and command threads end before the SDK is released.
        stopRecThread();
        // On the STK path the SDK is fully released. On the other path only the RemoteCam session
        // ends, and only if startAmba created one.
        if (!BaseApplication.getIntance().getIsAmba()) {
            avapiStop();
        } else if (mRemoteCam != null) {
            mRemoteCam.stopSession("ReceivedDvrDataService---------ondestroy");
        }
        // Removes queued replies and reset or firmware messages.
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The Wi-Fi helpers are created before either start path runs, because startAmba and
     * getWifiCon depend on wifiManager and linkWifi.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.e(TAG, "onCreate-----------");
        linkWifi = new LinkWifi(this);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        IntentFilter filter = new IntentFilter();
        // This broadcast leads to outOfFile, which resumes the STK stream after the file list
        // screen is left.
        filter.addAction("out.of.file.list");
        registerReceiver(outListFileListStatusReceiver, filter);
        if (!BaseApplication.getIntance().getIsAmba()) {
            startStk("from.service.oncreate");
        } else {
            startAmba("from.service.oncreate");
        }
    }

    /**
     * Builds the RemoteCam session only when getWifiCon passes. Otherwise mRemoteCam keeps its
     * previous value (null on the first call), and every RemoteCam wrapper below does nothing. The
     * from tag selects whether the caller is told that Wi-Fi setup is done.
     */
    public void startAmba(String from) {
        LogUtils.e("ReceivedDvrDataService", "startAmba___from==" + from);
        mConnectivityType = PrefUtils.getInt(this, KEY_CONNECTIVITY_TYPE, 3);
        boolean isWifiCon = getWifiCon();
        if (isWifiCon) {
            mRemoteCam = new RemoteCam(this);
            mRemoteCam
                    .setChannelListener(dataChannelListener)
                    .setConnectivity(mConnectivityType)
                    .setWifiInfo(wifiManager.getConnectionInfo().getSSID().replace("\"", ""), getWifiIpAddr());

            LogUtils.e("ReceivedDvrDataService","getWifiIpAddr()==" + getWifiIpAddr());
            mRemoteCam.setQuerySessionFlag(true);

            mRemoteCam.setWifiIP(IntenetUrl.HOST, 7878, 8787);

            // Only a call tagged from the main activity's Wi-Fi receiver gets the wifiDone
            // callback, and only when the Wi-Fi check passed.
            if ("from.mainactivity.wifi.recriver".equals(from) && mGetSTKData != null) {
                mGetSTKData.wifiDone();
            }
        }
    }

    /**
     * Brings up the STK SDK in order: IOCTL init, optional UDP connect, then AV init. If
     * avInitialize returns nonzero, the method returns early, so the command thread, timer,
     * monitor and wifiDone callbacks never start. The from tag picks which completion callback
     * fires. The video thread is not started here but later, through startReceivedThread.
     */
    public void startStk(String from) {
        //1.1    IOCTLAPIs.IOCTL_Initialize
        IOCTLAPIs.IOCTL_Initialize();

        if (myLanProtocol.equals("UDP")) {
            int ret = IOCTLAPIs.IOCTL_ConnectUdp_ByAddress("", "", "");
            LogUtils.e(TAG, "onCreate_2_UDP---- IOCTLAPIs.IOCTL_ConnectUdp_ByAddress==" + ret);
        }
        m_sdk_version = IOCTLAPIs.IOTC_Get_Version();
        LogUtils.e(TAG, "onCreate_3_IOTC_Get_Version----m_sdk_version==" + m_sdk_version);
        res = AVAPIs.avInitialize();
        // The init result is stored app-wide so other screens can tell whether the SDK login
        // succeeded.
        BaseApplication.getIntance().setResLogin(res);

        if (res != 0) {
            LogUtils.e(TAG, "onCreate_4_avInitialize_res==" + res);
            return;
        }

        LogUtils.e(TAG, "onCreate_4--res==" + res);
        int avClientStartRet = AVAPIs.avClientStart();
        LogUtils.e(TAG, "onCreate_4--avClientStart==" + avClientStartRet);
        AVAPIs.avMediaResume();
        if (res == 0) {
            // The command thread starts before loadFWInfoOnce sends its requests, so their replies
            // have a reader. The timer then starts polling record state every 2.1 s.
            startCmdThread();
            loadFWInfoOnce();
            startStkTimer();

            // The SSID captured here becomes the baseline that monitorSSID compares against on
            // each pass.
            mWifiAdmin = new WifiAdmin(getApplicationContext());
            mWifiAdmin.refreshState();
            m_curSSID = mWifiAdmin.getSSID();
            BaseApplication.getIntance().setWifi_ssid(mWifiAdmin.getSSID());
            if (g_SupportWifiResetPushSocketReset == 1) {
                new Thread(monitorSSID).start();
            }

            // Waits off the main thread for up to about 5 s for the first command reply, then
            // refreshes the stored SSID on the main thread if the connection came up.
            new AsyncTask<Object, Object, Boolean>() {
                protected void onPreExecute() {
                }

                protected Boolean doInBackground(Object... arg0) {
                    WaitSocketConnected(0);
                    return true;
                }

                protected void onPostExecute(Boolean inited) {
                    LogUtils.e(TAG, " onPreExecute==inited===" + inited);
                    if ((inited) && (m_bConnectedOK)) {
                        mWifiAdmin = new WifiAdmin(ReceivedDvrDataService.this);
                        mWifiAdmin.refreshState();
                        m_curSSID = mWifiAdmin.getSSID();
                        BaseApplication.getIntance().setWifi_ssid(mWifiAdmin.getSSID());
                    }
                }

            }.execute();
        }

        // The wifiDone callback fires only when init succeeded and the call came from the main
        // activity's Wi-Fi receiver.
        if ("from.mainactivity.wifi.recriver".equals(from) && res == 0 && mGetSTKData != null) {
            mGetSTKData.wifiDone();
        }

        // A restart tagged "TimeCount" reports through wifiDoneSTKRestart instead of wifiDone.
        if ("TimeCount".equals(from)) {
            LogUtils.e(TAG, "----------222------TimeCount-------start_stk---------");
            if (res == 0 && this.mGetSTKData != null) {
                LogUtils.e(TAG, "--------3333333--------TimeCount-------start_stk---------");
                mGetSTKData.wifiDoneSTKRestart();
            }
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.e(TAG, "onStartCommand-----------");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends the record request with argument 1 (stopRecVideo sends 0). Nothing is sent while
     * m_recstate is 3 or the SDK failed to initialize. The device's reply arrives as
     * IOTYPE_USER_IPCAM_SET_REC_REQ and, with isStopRecVideo false, is only logged.
     */
    public void startRecVideo(String from) {
        LogUtils.e("startRecVideo", "-------------------startRecVideo--------==" + from);
        // record state 3: no SD card
        if (m_recstate != 3) {
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq.parseContent(1);
            if (res == 0) {
                AVAPIs.avSendIOCtrl(0, 18, data,
                        data.length);
            }
        }
    }

    /**
     * Starts the settings chain: fromFlag and isStopRecVideo are set only when the stop request is
     * actually sent, and the handler's SET_REC reply uses them to pick the follow-up command. If
     * m_recstate is 3, no request goes out, so the follow-up setting is never sent either.
     */
    public void stopRecVideo(String from) {
        LogUtils.e("stopRecVideo", "stopRecVideo--------from==" + from);
        if (m_recstate != 3) {
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq.parseContent(0);
            if (res == 0) {
                AVAPIs.avSendIOCtrl(0, 18, data,
                        data.length);
                fromFlag = from;
                isStopRecVideo = true;
            }
        }
    }

    /**
     * Folds m_recstate into the bit flags defined above. For example, m_recstate 2 with
     * m_bLocalRecording true gives 1 | 2 = 3, and m_recstate 5 alone gives SNAPPING_IN_REMOTE = 4,
     * the value monitorSSID checks. States 0 and any value not listed give 0.
     */
    public int JudgeRecording() {
        int ret = 0;

        if ((m_recstate == 2) || (m_recstate == 1) || (m_recstate == 6))
            ret = ret | RECORDING_IN_REMOTE;

        if (m_recstate == 5)
            ret = ret | SNAPPING_IN_REMOTE;

        if (m_recstate == 3)
            ret = ret | SDCARD_NOCARD;

        if (m_recstate == 4)
            ret = ret | SDCARD_FULL;

        if (m_recstate == 7)
            ret = ret | SDCARD_ERROR;

        if (m_recstate == 8)
            ret = ret | SDCARD_FORMAT;

        if (m_bLocalRecording)
            ret = ret | RECORDING_IN_LOCAL;

        return ret;
    }

    /**
     * The first call creates and starts the thread. Later calls only set mbRunning on the existing
     * object and do not start a new thread.
     */
    public void startVideoThread() {
        if (this.vthread == null) {
            this.vthread = new VideoThread();
            this.vthread.start();
        } else {
            this.vthread.startThread();
        }
    }

    /**
     * Clears the run flag, then joins. The loop notices the flag after its current receive or 20
     * ms sleep. The join is retried if the caller is interrupted. Resetting preLog and curLog
     * makes the start-of-transfer log print again for the next stream.
     */
    public void stopVideoThread() {
        if (this.vthread != null) {
            this.vthread.stopThread();
            boolean retry = true;

            while (retry) {
                retry = false;
                try {
                    this.vthread.join();
                } catch (InterruptedException e) {
                    retry = true;
                    e.printStackTrace();
                }
            }
            this.vthread = null;
            preLog = -1;
            curLog = 1;
        }
    }

    private class VideoThread extends Thread {
        public boolean mbRunning = false;

        private VideoThread() {
        }

        public void stopThread() {
            this.mbRunning = false;
        }

        public void startThread() {
            this.mbRunning = true;
        }

        public void run() {
            // Despite its name, this holds the time of the previous loop pass, not of the previous
            // frame.
            long nLastFrameTime = System.currentTimeMillis();
            m_linkerror = 0;
            long nFramerateLastTime = System.currentTimeMillis();

            this.mbRunning = true;
            byte[] frameInfo = new byte[AVAPIs.FRAME_INFO_SIZE];
            int[] nReadSize = new int[2];
            // time without any received frame
            long nNoFrameTime = 0L;
            int nFrameCount = 0;
            while (this.mbRunning) {
                long now = System.currentTimeMillis();
                // nInterval is the time since the previous pass of the loop. It is added to
                // nNoFrameTime only on passes with no frame, so nNoFrameTime measures how long no
                // frame has arrived.
                long nInterval = now - nLastFrameTime;
                nLastFrameTime = now;
                try {
                    int frameSize = AVAPIs.avRecvFrameData(
                            0, frameBuffer,
                            FRAME_MAX_LENGTH, frameInfo,
                            AVAPIs.FRAME_INFO_SIZE, nReadSize);
                    // A positive size means a frame of that many bytes is in frameBuffer. Zero or
                    // a negative value counts as no frame.
                    if (frameSize > 0) {

                        // curLog and preLog differ only after stopVideoThread resets them, so this
                        // log fires once per stream start.
                        if (curLog != preLog) {
                            LogUtils.e(TAG, "----------------------------------------开始传输数据==" + System.currentTimeMillis());
                            preLog = curLog;
                        }
                        // Reads bytes 4 to 11 of frameInfo as a big-endian unsigned 64-bit
                        // timestamp. For example, all zero except byte 10 = 0x01 and byte 11 =
                        // 0x10 gives 0x0110 = 272.
                        long nFrameTime = (frameInfo[4] & 0xFFL) << 56 | (frameInfo[5] & 0xFFL) << 48 | (frameInfo[6] & 0xFFL) << 40 | (frameInfo[7] & 0xFFL) << 32 | (frameInfo[8] & 0xFFL) << 24 | (frameInfo[9] & 0xFFL) << 16 | (frameInfo[10] & 0xFFL) << 8 | frameInfo[11] & 0xFFL;

                        nFrameCount++;

                        if (mGetSTKData != null) {
                            // Listeners get the shared frameBuffer with frameSize valid bytes. The
                            // next avRecvFrameData call overwrites it, so a listener must copy any
                            // data it keeps. These calls run on the video thread, not the main
                            // thread.
                            mGetSTKData.getVideoData(frameBuffer, frameSize, nFrameTime);
                        }

                        if (mScreenFullSTKData != null) {
                            mScreenFullSTKData.getVideoData(frameBuffer, frameSize, nFrameTime);
                        }

                        // Any received frame clears both the no-frame timer and the link error, so
                        // the error ends with the first frame that gets through.
                        nNoFrameTime = 0L;
                        m_linkerror = 0;
                        // Performs the one-shot reload requested by needFwInfoOnce on the main
                        // thread, since the handler also starts the status timer.
                        if (m_loadFWInfoOnce_flag == 1) {
                            m_loadFWInfoOnce_flag = 0;
                            Message msg = new Message();
                            msg.what = MSG_LOADFWONCE;
                            myHandler.sendMessage(msg);
                        }
                    } else {
                        // Empty passes sleep 20 ms. With a quick return from the receive call,
                        // roughly 150 empty passes add up to the 3000 ms threshold below.
                        Thread.sleep(20L);
                        nNoFrameTime += nInterval;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    LogUtils.e(TAG, "e==" + e);

                }
                // After 3000 ms without a frame, link error 1 is reported and nNoFrameTime
                // restarts, so the report repeats about every 3 s. Otherwise stkLinkStaues(0) is
                // called on every pass. m_linkerror stays 1 until a frame arrives, and monitorSSID
                // reads it.
                if (nNoFrameTime >= 3000L) {
                    LogUtils.e(TAG, "linkerror = 1");
                    m_linkerror = 1;
                    if (mGetSTKData != null) {
                        mGetSTKData.stkLinkStaues(1);
                    }
                    nNoFrameTime = 0L;
                } else {
                    if (mGetSTKData != null) {
                        mGetSTKData.stkLinkStaues(0);
                    }
                }
                now = System.currentTimeMillis();
                long nFramerateInterval = now - nFramerateLastTime;
                // After a window longer than 5000 ms, the count is divided by a fixed 5, so 150
                // frames gives 30.0 even if the window ran slightly over.
                if (nFramerateInterval > 5000L) {
                    gRxFrameRate = nFrameCount / 5.0F;
                    LogUtils.e(TAG, "ImageService_____Framerate = " + gRxFrameRate);
                    nFramerateLastTime = now;
                    nFrameCount = 0;
                }
            }
        }
    }

    /**
     * Log markers: they start unequal so the first frame logs, and become equal once it has.
     */
    private int preLog = -1;
    private int curLog = 1;

    /**
     * Only one command thread exists. Calls while it is running do nothing.
     */
    public void startCmdThread() {
        if (this.cthread == null) {
            this.cthread = new CmdThread();
            this.cthread.start();
        }
    }

    /**
     * Clears the flag and joins, retrying the join on interrupt. The thread exits after its
     * current avRecvIOCtrl call or 30 ms sleep.
     */
    public void stopCmdThread() {
        if (this.cthread != null) {
            this.cthread.stopThread();
            boolean retry = true;

            while (retry) {
                retry = false;
                try {
                    this.cthread.join();
                } catch (InterruptedException e) {
                    retry = true;
                    e.printStackTrace();
                }
            }
            this.cthread = null;
        }
    }

    /**
     * Asks for a firmware info reload once the video thread gets its next frame, rather than right
     * away.
     */
    public void needFwInfoOnce() {
        m_loadFWInfoOnce_flag = 1;
    }

    /**
     * Sends six info requests back to back without waiting for replies. The replies reach
     * MyHandler by IOCtrl type, where the AP settings, card status, audio and version replies
     * update state and listeners. Each send is skipped on its own when the SDK init failed.
     */
    public void loadFWInfoOnce() {
        byte[] capabilityReq = AVIOCTRLDEFs.SMsgAVIoctrlRecstateCapabilityGetReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(
                    0,
                    0,
                    capabilityReq, capabilityReq.length);

        }
        byte[] apSettingReq = AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0,
                    apSettingReq, apSettingReq.length);
        }
        byte[] cardStatusReq = AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0,
                    cardStatusReq, cardStatusReq.length);
        }

        byte[] dateTimeReq = AVIOCTRLDEFs.SMsgAVIoctrlDateTimeSetReq.parseContent(null);
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0,
                    dateTimeReq, dateTimeReq.length);
        }
        byte[] audioRecReq = AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    18,
                    audioRecReq, audioRecReq.length);
        }
        byte[] versionReq = AVIOCTRLDEFs.SMsgAVIoctrlVersionGetReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    18,
                    versionReq, versionReq.length);
        }
    }

    /**
     * Same card-status request as querySDStatues. The handler sends it when the record state moves
     * from 3 to 4.
     */
    public void loadCardStatusOnce() {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0,
                    data, data.length);
        }
    }

    /**
     * Schedules a 100 ms task while no timer is running. timerCount runs 0, 1, …, 20 and then back
     * to 0, so the record-state request and photo/event query go out on every 21st tick, once
     * every 2.1 s. The task runs on the Timer's own thread and skips its work while getIsAmba is
     * true.
     */
    public void startStkTimer() {
        if ((this.timer == null) && (this.task == null)) {
            this.timerCount = 0;
            this.timer = new Timer();
            this.task = new TimerTask() {
                public void run() {
                    if (timerCount == 0 && !BaseApplication.getIntance().getIsAmba()) {

                        byte[] recstate = AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq.parseContent();
                        if (res == 0)
                            AVAPIs.avSendIOCtrl(0,
                                    0,
                                    recstate, recstate.length);
                        getPhotoandEvent();
                    }

                    if (timerCount >= 20)
                        timerCount = -1;
                    timerCount += 1;
                }
            };
            this.timer.schedule(task, 0L, 100L);
        }
    }

    /**
     * Because both start methods share the timer and task fields, this also stops a timer started
     * by startAmbaTimer.
     */
    public void stopStkTimer() {
        if ((this.timer != null) && (this.task != null)) {
            this.task.cancel();
            this.task = null;
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Same tick cycle as startStkTimer but at 200 ms, so appStatus runs once every 4.2 s.
     * mRemoteCam must already be set, since the task calls it without a null check.
     */
    public void startAmbaTimer() {
        if ((this.timer == null) && (this.task == null)) {
            this.timerCount = 0;
            this.timer = new Timer();
            this.task = new TimerTask() {
                public void run() {
                    if (timerCount == 0) {
                        mRemoteCam.appStatus();
                    }

                    if (timerCount >= 20)
                        timerCount = -1;
                    timerCount += 1;
                }
            };
            this.timer.schedule(task, 0L, 200L);
        }
    }

    public void stopAmbaTimer() {
        if ((this.timer != null) && (this.task != null)) {
            this.task.cancel();
            this.task = null;
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * A service has no activity window, so the dialog uses TYPE_SYSTEM_ALERT, which needs the
     * system alert window permission. Touches outside the dialog do not cancel it, so the user
     * must press a button. The handler shows it only below Android M.
     */
    private void showMcardStatusDialog() {
        AlertDialog.Builder mAlertdDialog = new AlertDialog.Builder(this);
        mAlertdDialog.setIcon(android.R.drawable.ic_dialog_alert);
        mAlertdDialog.setTitle(R.string.tip_errorsd);
        // The negative button does not dismiss explicitly. It sends another card-status request.
        mAlertdDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent();
                if (res == 0)
                    AVAPIs.avSendIOCtrl(0,
                            0,
                            data, data.length);
            }
        });
        // Sends the format request directly, without the stop-record step that fmtSD uses, then
        // tells both view listeners to show their format dialog.
        mAlertdDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq.parseContent();
                if (res == 0)
                    AVAPIs.avSendIOCtrl(0,
                            0,
                            data, data.length);
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (mGetSTKData != null) {
                    mGetSTKData.showFmSDDialog();
                }
                if (mScreenFullSTKData != null) {
                    mScreenFullSTKData.showFmSDDialog();
                }
            }

        });
        AlertDialog mAlert = mAlertdDialog.create();
        mAlert.setCanceledOnTouchOutside(false);
        mAlert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlert.show();
    }

    /**
     * Card-status request whose reply lands in the MCARD_STATUS branch of the handler.
     */
    public void querySDStatues() {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq.parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0,
                    data, data.length);
        }
    }

    /**
     * Static handler holding the service weakly. Messages that arrive after the service has been
     * collected are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Context> reference;

        public MyHandler(Context context) {
            this.reference = new WeakReference<Context>(context);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReceivedDvrDataService localReceivedDvrDataService = (ReceivedDvrDataService) this.reference.get();
            if (localReceivedDvrDataService == null)
                return;
            // Unknown codes return at once. A reset request runs the SDK client reset on a new
            // thread off the main thread. The empty MSG_CMD_RESP case falls out of the switch into
            // the reply handling below.
            switch (msg.what) {
                default:
                    return;
                case MSG_RESETSOCKETVIEW:
                    new Thread(localReceivedDvrDataService.resetSocketView).start();
                    return;
                case MSG_LOADFWONCE:
                    localReceivedDvrDataService.loadFWInfoOnce();
                    localReceivedDvrDataService.startStkTimer();
                    return;
                case MSG_CMD_RESP:
            }

            // The first reply after resetSocketView triggers a full info reload.
            if (localReceivedDvrDataService.m_reset_flag == 1) {
                localReceivedDvrDataService.m_reset_flag = 0;
                localReceivedDvrDataService.loadFWInfoOnce();
            }

            // Any command reply proves the link is up, which ends the wait in WaitSocketConnected.
            if (m_bConnectedOK == false) {
                m_bConnectedOK = true;
            }
            if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECSTATE_REQ) {
                // Only record-state payloads of at most 6 bytes are parsed. Longer ones are
                // ignored without updating state.
                if (((byte[]) msg.obj).length <= 6) {
                    AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlRecstateGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    // A move from 3 to 4 triggers an extra card-status query.
                    if (m_recstate != sreq.recstate) {
                        if ((m_recstate == 3)
                                && (sreq.recstate == 4)) {
                            localReceivedDvrDataService.loadCardStatusOnce();
                        }
                    }
                    m_recstate = sreq.recstate;
                    LogUtils.e(TAG, "----------m_recstate==" + m_recstate);

                    if (localReceivedDvrDataService.mGetSTKData != null) {
                        localReceivedDvrDataService.mGetSTKData.getRecstate(m_recstate);
                    }

                    if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                        localReceivedDvrDataService.mScreenFullSTKData.getRecstate(m_recstate);
                    }

                    // The logging and restart below run once per change. pre_m_recstate starts at
                    // -1, so the first report always counts as a change.
                    if (m_recstate != localReceivedDvrDataService.pre_m_recstate) {

                        // Moving from 3 to 0 queries the card status and, below, also restarts
                        // recording.
                        if (3 == localReceivedDvrDataService.pre_m_recstate
                                && 0 == m_recstate) {
                            localReceivedDvrDataService.querySDStatues();
                        } else if (3 == m_recstate) {

                            if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                localReceivedDvrDataService.mShowLoadingListener.noSDCard(true);
                            }
                            FileUtil.saveContentToSdcard("errorlog.txt", "No Card\r\n");
                        } else if (4 == m_recstate) {
                            FileUtil.saveContentToSdcard("errorlog.txt", "SD Card no space\r\n");
                        } else if (7 == m_recstate) {
                            FileUtil.saveContentToSdcard("errorlog.txt", "Card Error\r\n");
                        } else if (8 == m_recstate) {
                            FileUtil.saveContentToSdcard("errorlog.txt", "Need to Format Card\r\n");
                        }
                        LogUtils.e(TAG, "----------m_recstate==" + m_recstate + "             pre_m_recstate==" + localReceivedDvrDataService.pre_m_recstate);

                        // Recording is started when the first report after startup is 0 (from -1)
                        // or when state 3 clears to 0. For example, with reports 0 then 0, only
                        // the first one restarts recording.
                        if ((-1 == localReceivedDvrDataService.pre_m_recstate && 0 == m_recstate) ||
                                (3 == localReceivedDvrDataService.pre_m_recstate && 0 == m_recstate)
                                ) {
                            localReceivedDvrDataService.startRecVideo("-1==pre_m_recstate&&m_recstate==0");
                        }
                        localReceivedDvrDataService.pre_m_recstate = m_recstate;
                    }
                }
            } else {
                // A reply to stopRecVideo (isStopRecVideo true) continues the settings chain. A
                // reply to startRecVideo is only logged.
                if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_REC_REQ) {
                    AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlSetRecReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    if (localReceivedDvrDataService.isStopRecVideo) {

                        // On success, fromFlag picks the follow-up: audio setting, record time,
                        // resolution or card format. Each follow-up sends its setting plus a
                        // read-back.
                        if (sreq.result == 0) {
                            LogUtils.e(TAG, "---------------------------停止录影设置成功==");
                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.sd.file")) {
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.sd.file.land")) {
                            }
                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.audio.setting")) {
                                localReceivedDvrDataService.setAudioCmd();
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.rec.time")) {
                                localReceivedDvrDataService.recTimeCmd();
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.resolution.setting")) {
                                localReceivedDvrDataService.resolutionCmd();
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.formatcard")) {
                                localReceivedDvrDataService.fmtSDCmd();
                            }

                        } else if (sreq.result == 1) {
                            LogUtils.e(TAG, "---------------------------停止录影设置失败==");

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.sd.file")) {
                            }
                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.sd.file.land")) {
                            }
                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.audio.setting")) {
                                if (localReceivedDvrDataService.mGetSTKData != null) {
                                    LogUtils.e(TAG, "---------------------------停止录影设置失败==FAILE_STOP");
                                    localReceivedDvrDataService.mGetSTKData.openAudioFaile();
                                }
                                if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                                    LogUtils.e(TAG, "---------------------------停止录影设置失败==FAILE_STOP");
                                    localReceivedDvrDataService.mScreenFullSTKData.openAudioFaile();
                                }
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.rec.time") && localReceivedDvrDataService.mShowLoadingListener != null) {
                                localReceivedDvrDataService.mShowLoadingListener.setRecTimeFaile();
                            }

                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.resolution.setting") && localReceivedDvrDataService.mShowLoadingListener != null) {

                                localReceivedDvrDataService.mShowLoadingListener.setRecTimeFaile();
                            }
                            if (!TextUtils.isEmpty(localReceivedDvrDataService.fromFlag) && TextUtils.equals(localReceivedDvrDataService.fromFlag, "from.formatcard") && localReceivedDvrDataService.mShowLoadingListener != null) {
                                localReceivedDvrDataService.mShowLoadingListener.setFomSDStopFaile();
                            }
                        }
                        // Cleared after any result, including values other than 0 or 1, so the
                        // next SET_REC reply is treated as a start reply.
                        localReceivedDvrDataService.isStopRecVideo = false;
                        localReceivedDvrDataService.fromFlag = null;

                    } else {
                        if (sreq.result == 0) {
                            LogUtils.e(TAG, "---------------------------启动录影设置成功==");
                        } else if (sreq.result == 1) {
                            LogUtils.e(TAG, "---------------------------启动录影设置失败==");
                        }
                    }
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_BURSTSHOT_REQ || msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_ESCSTATE_REQ) {
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RESOLUTION_REQ) {

                    AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    LogUtils.e(TAG, "ResolutionGetReq==" + sreq.resolution);

                    if (localReceivedDvrDataService.mShowLoadingListener != null) {
                        localReceivedDvrDataService.mShowLoadingListener.stkGetResolution(sreq.resolution);
                    }

                    if (localReceivedDvrDataService.mGetSTKData != null) {
                        localReceivedDvrDataService.mGetSTKData.getStkResolution(sreq.resolution);
                    }

                    if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                        localReceivedDvrDataService.mScreenFullSTKData.getStkResolution(sreq.resolution);
                    }

                    // isSetResolution is true only after resolutionCmd, so only a read-back after
                    // a change restarts recording and shows the toast. It is cleared on every
                    // resolution reply, including ones from getResolution.
                    if (localReceivedDvrDataService.isSetResolution) {
                        localReceivedDvrDataService.startRecVideo("ResolutionGetReq");
                        if (3 == sreq.resolution) {
                            Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.setting_1080), Toast.LENGTH_SHORT).show();// /1080P设置成功
                        } else if (2 == sreq.resolution) {
                            Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.setting_720), Toast.LENGTH_SHORT).show();// /720P设置成功
                        }
                    }
                    localReceivedDvrDataService.isSetResolution = false;

                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_IMAGESIZE_REQ || msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_WB_REQ || msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_EV_REQ || msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_FREQ_REQ) {
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_RECTIME_REQ) {

                    AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    LogUtils.e(TAG, "--------22222222222------录影时间查询==" + (sreq.rectime / 60));

                    if (localReceivedDvrDataService.mShowLoadingListener != null) {
                        localReceivedDvrDataService.mShowLoadingListener.stkRecTime(sreq.rectime);
                    }

                    // Only the read-back after recTimeCmd restarts recording, and the flag is
                    // cleared then.
                    if (localReceivedDvrDataService.isSetRecTime) {
                        localReceivedDvrDataService.startRecVideo("IOTYPE_USER_IPCAM_GET_RECTIME_REQ");

                        localReceivedDvrDataService.isSetRecTime = false;
                    }

                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_APSETTING_REQ) {

                    // The stored SSID, password and channel are what updataPassword and
                    // updataChannel send back with one field changed.
                    LogUtils.e(TAG, " sreq.IOTYPE_USER_IPCAM_GET_APSETTING_REQ==");
                    AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    localReceivedDvrDataService.m_wifichannel = sreq.channelnumber;
                    localReceivedDvrDataService.m_wifi_ssid = sreq.sSSID;
                    localReceivedDvrDataService.m_wifi_password = sreq.sPASSWORD;
                    BaseApplication.getIntance().setWifiPassWord(localReceivedDvrDataService.m_wifi_password);
                    LogUtils.e(TAG, "sreq.sSSID==" + localReceivedDvrDataService.m_wifi_ssid);
                    LogUtils.e(TAG, "sreq.channelnumber==" + localReceivedDvrDataService.m_wifichannel);
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_DM_GAIN_REQ) {
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_VERSION_REQ) {
                    AVIOCTRLDEFs.SMsgAVIoctrlVersionGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlVersionGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    // Stored statically so any screen can read it after loadFWInfoOnce.
                    m_mcu_version = sreq.versioninfo;

                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_LINKSTATUS_REQ) {  // Link Error
                    String msgstr = localReceivedDvrDataService.getResources().getString(R.string.warning_linkerror);
                    int errortypr = msg.arg2;
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_FMTSD_REQ) {

                    // Reply to a card format request. On result 0 recording is restarted, which
                    // ends the fmtSD chain.
                    if (localReceivedDvrDataService.mShowLoadingListener != null) {
                        localReceivedDvrDataService.mShowLoadingListener.dismissLoading();
                    }

                    AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    LogUtils.e(TAG, "开始对存储卡格式化--------------------==" + sreq.result);
                    if (sreq.result == 0) {
                        Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.tip_format_ok), Toast.LENGTH_SHORT).show();// 格式化存储卡完成

                        localReceivedDvrDataService.startRecVideo("完成存储卡格式化");
                    } else {
                        Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.tip_format_fail), Toast.LENGTH_SHORT).show();// 格式化存储卡失败
                    }

                    if (localReceivedDvrDataService.mGetSTKData != null) {
                        localReceivedDvrDataService.mGetSTKData.fmtSDTip();
                    }

                    if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                        localReceivedDvrDataService.mScreenFullSTKData.fmtSDTip();
                    }

                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_SNAPSHOT_REQ) {
                    // Snapshot replies are decoded with the format-reply structure to read the
                    // result field. Results 0 and 48 both show the success toast.
                    AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    if (sreq.result == 0 || sreq.result == 48) {
                        Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.tip_snapshot_ok), Toast.LENGTH_SHORT).show();// 拍照OK
                    } else if (sreq.result == 2) {
                        Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.tip_snapshot_cardfull_fail), Toast.LENGTH_SHORT).show();// 拍照失败，SD卡空间不足！
                    }
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_MCARD_STATUS_REQ) {
                    // The capacity is stored app-wide, and any card-status reply clears the
                    // no-card state in the loading listener. Status 1 goes to the listeners on
                    // Android M and later, and to the service's own dialog below M.
                    AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlMcardStatusReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    LogUtils.e(TAG, "showMcardStatusDialog--------------------==" + sreq.card_capacity);
                    BaseApplication.getIntance().setCapacity(sreq.card_capacity);

                    if (localReceivedDvrDataService.mShowLoadingListener != null) {
                        localReceivedDvrDataService.mShowLoadingListener.noSDCard(false);
                    }
                    if (sreq.card_status == 1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (localReceivedDvrDataService.mGetSTKData != null) {
                                localReceivedDvrDataService.mGetSTKData.getMcardStatus();
                            }

                            if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                                localReceivedDvrDataService.mScreenFullSTKData.getMcardStatus();
                            }
                        } else {
                            localReceivedDvrDataService.showMcardStatusDialog();
                        }
                    } else if (sreq.card_status == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (localReceivedDvrDataService.mGetSTKData != null) {
                                localReceivedDvrDataService.mGetSTKData.disMcardStatusDialog();
                            }

                            if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                                localReceivedDvrDataService.mScreenFullSTKData.disMcardStatusDialog();
                            }
                        }
                    }

                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_AUDIOREC_REQ) {

                    // The audio state is saved as "volume.on" or "volume.off". The reply goes to
                    // the full-screen or main listener depending on isFromScreen from openAudio.
                    // Recording restarts only after setAudioCmd (isAudioPress) and only when the
                    // chosen listener is set.
                    AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq();
                    sreq.analyzeContent((byte[]) msg.obj);

                    LogUtils.e(TAG, "openAudio5555555555555555audio_rec==" + sreq.audio_record);
                    if (1 == sreq.audio_record) {
                        PrefUtils.setString(localReceivedDvrDataService, "volume.off.on.pref.key", "volume.on");
                    } else {
                        PrefUtils.setString(localReceivedDvrDataService, "volume.off.on.pref.key", "volume.off");
                    }
                    if (localReceivedDvrDataService.isFromScreen) {

                        if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                            localReceivedDvrDataService.mScreenFullSTKData.getCmdOpenAudioTypeData(sreq.audio_record);
                            if (localReceivedDvrDataService.isAudioPress) {
                                localReceivedDvrDataService.startRecVideo(" 音频录制状态查询");
                                localReceivedDvrDataService.isAudioPress = false;
                            }
                        }

                    } else {

                        if (localReceivedDvrDataService.mGetSTKData != null) {
                            localReceivedDvrDataService.mGetSTKData.getCmdOpenAudioTypeData(sreq.audio_record);
                            if (localReceivedDvrDataService.isAudioPress) {
                                localReceivedDvrDataService.startRecVideo(" 音频录制状态查询");
                                localReceivedDvrDataService.isAudioPress = false;
                            }
                        }
                    }
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_RECORD_LOCK_REQ) {
                    AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq();
                    sreq.analyzeContent((byte[]) msg.obj);
                    LogUtils.e(TAG, "urgentRecord4444444444444444444444444444444");
                    LogUtils.e(TAG, "lock res:" + sreq.result + ",lname:" + sreq.sLockedRecFileName);
                    if (sreq.result == 0) {
                        Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.title_file_locked), Toast.LENGTH_SHORT).show();// 紧急录影OK
                    }
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_MD_REQ) {
                } else if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_CUSTOM_REQ) {
                    // Custom replies are laid out as a command byte, value bytes, and a checksum
                    // byte. Parse errors are logged and the reply is dropped.
                    try {
                        AVIOCTRLDEFs.SMsgAVIoctrlCustomReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlCustomReq();
                        sreq.analyzeContent((byte[]) msg.obj);

                        byte[] resp = sreq.bufResp;

                        if (resp != null && resp.length > 2) {
                            LogUtils.e(TAG, "resp==" + Bytes2HexStr(resp, resp.length));

                            // Checksum check: the sum of every byte except the last, taken mod
                            // 255, must equal the last byte. For example, A3 05 gives 163 + 5 =
                            // 168, so the last byte must be 0xA8.
                            int sum = 0;
                            for (int i = 0; i < resp.length - 1; i++) {
                                sum = sum + (resp[i] & 0xff);
                            }

                            LogUtils.e(TAG, "(sum%255)==" + ((sum % 255)));
                            LogUtils.e(TAG, "(resp[resp.length-1]& 0xff)==" + (resp[resp.length - 1] & 0xff));
                            // last byte is the checksum of the preceding bytes
                            if ((sum % 255) == (resp[resp.length - 1] & 0xff)) {

                                // The first byte selects the reply kind, and the value is the byte
                                // just before the checksum. A3 and A2 pass it as 0 to 255, while
                                // A4 and A5 pass the raw signed byte.
                                switch (resp[0]) {
                                    case (byte) 0xA3:
                                        LogUtils.e(TAG, "查询停车启动录制时长");
                                        if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                            localReceivedDvrDataService.mShowLoadingListener.stkStopCarRecTime((resp[resp.length - 2] & 0xff));
                                        }
                                        break;
                                    case (byte) 0xA2:
                                        LogUtils.e(TAG, "设置停车启动录制时长");
                                        if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                            localReceivedDvrDataService.mShowLoadingListener.stkStopCarRecTime((resp[resp.length - 2] & 0xff));
                                        }
                                        break;
                                    case (byte) 0xA4:
                                        LogUtils.e(TAG, "查询灵敏度");
                                        if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                            localReceivedDvrDataService.mShowLoadingListener.stkGsensor(resp[resp.length - 2]);
                                        }
                                        break;
                                    case (byte) 0xA5:
                                        LogUtils.e(TAG, "灵敏度设置");
                                        if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                            localReceivedDvrDataService.mShowLoadingListener.stkGsensor(resp[resp.length - 2]);
                                        }
                                        break;
                                    case (byte) 0xA7:
                                        LogUtils.e(TAG, "SEARCH_PHOTO_EVENT_FULL_FLAG-------==" + resp[resp.length - 2]);
                                        // A value of 4 marks a bad card. Both listeners get
                                        // badCard(true) on every such report, but the toast shows
                                        // only when the status changes.
                                        if (resp[resp.length - 2] == 0x04) {
                                            localReceivedDvrDataService.mCruCardStatues = (resp[resp.length - 2]);
                                            if (localReceivedDvrDataService.mCruCardStatues != localReceivedDvrDataService.mPreCardStatues) {
                                                Toast.makeText(localReceivedDvrDataService, localReceivedDvrDataService.getResources().getString(R.string.bad_card_tip), Toast.LENGTH_LONG).show();
                                                localReceivedDvrDataService.mPreCardStatues = localReceivedDvrDataService.mCruCardStatues;
                                            }
                                            if (localReceivedDvrDataService.mGetSTKData != null) {
                                                localReceivedDvrDataService.mGetSTKData.badCard(true);
                                            }

                                            if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                                                localReceivedDvrDataService.mScreenFullSTKData.badCard(true);
                                            }
                                        } else {
                                            if (localReceivedDvrDataService.mGetSTKData != null) {
                                                localReceivedDvrDataService.mGetSTKData.badCard(false);
                                            }
                                            if (localReceivedDvrDataService.mScreenFullSTKData != null) {
                                                localReceivedDvrDataService.mScreenFullSTKData.badCard(false);
                                            }
                                        }
                                        break;

                                    case (byte) 0xAB:

                                        LogUtils.e(TAG, "ISP版本==" + Bytes2HexStr(resp, resp.length));

                                        String ISPVersion = null;
                                        try {
                                            // Three zero version bytes mean no version was
                                            // reported, so the last saved one is used. If none was
                                            // saved, listeners receive null.
                                            if (resp[resp.length - 4] == 0 && resp[resp.length - 3] == 0 && resp[resp.length - 2] == 0) {

                                                String strVer = PrefUtils.getString(localReceivedDvrDataService, "isp.version.name", null);
                                                if (!TextUtils.isEmpty(strVer)) {
                                                    ISPVersion = strVer;
                                                }
                                            } else {

                                                // Each byte is printed as a signed Java byte, so
                                                // bytes 1, 2 and 3 give "1.2r3". That string is
                                                // saved for later zero replies.
                                                ISPVersion = resp[resp.length - 4] + "."
                                                        + resp[resp.length - 3] + "r"
                                                        + resp[resp.length - 2];

                                                PrefUtils.setString(localReceivedDvrDataService, "isp.version.name", ISPVersion);
                                            }

                                            LogUtils.e(TAG, "ISP版本==" + ISPVersion);
                                            if (localReceivedDvrDataService.mShowLoadingListener != null) {
                                                localReceivedDvrDataService.mShowLoadingListener.ispVersion(ISPVersion);
                                            }

                                            if (localReceivedDvrDataService.mGetSTKData != null) {
                                                localReceivedDvrDataService.mGetSTKData.ispVersion(ISPVersion);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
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
    }

    private class CmdThread extends Thread {
        public boolean mbRunning = false;

        private CmdThread() {
        }

        public void stopThread() {
            this.mbRunning = false;
        }

        public void run() {
            this.mbRunning = true;

            while (this.mbRunning) {
                try {
                    int[] index = new int[1];
                    // index[0] receives the reply's IOCtrl type, which becomes arg1 and selects
                    // the handler branch.
                    int datasize = AVAPIs.avRecvIOCtrl(0,
                            index, cmdBuffer,
                            1024, 1000);

                    if (datasize > 0) {
                        Message msg = new Message();
                        msg.what = MSG_CMD_RESP;
                        msg.arg1 = index[0];
                        // The payload is copied because cmdBuffer is overwritten by the next
                        // receive, possibly before the main thread handles this message.
                        byte[] cpyBuf = new byte[datasize];
                        System.arraycopy(cmdBuffer, 0, cpyBuf, 0,
                                datasize);
                        msg.obj = cpyBuf;
                        myHandler.sendMessage(msg);
                    } else {
                        // Sleeps 30 ms after an empty or failed receive.
                        Thread.sleep(30L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts the video thread and, if needed, the command thread. The info reload is only flagged,
     * so it waits for the first frame of the new stream.
     */
    public void startReceivedThread() {
        startVideoThread();
        startCmdThread();
        needFwInfoOnce();
    }

    /**
     * Pauses media delivery through the SDK, but only if it initialized.
     */
    public void avapiPause() {
        LogUtils.e(TAG, "----------avapiPause----------");
        if (res == 0) {
            AVAPIs.avMediaPause();
        }
    }

    /**
     * The timer stops first so no new requests go out, then both reader threads are joined.
     */
    public void stopRecThread() {
        stopStkTimer();
        stopVideoThread();
        stopCmdThread();
    }

    /**
     * Setting m_exit_flag ends monitorSSID. The SDK is then torn down in the reverse order of
     * startStk's init, and only if init had succeeded.
     */
    public void avapiStop() {
        this.m_exit_flag = 1;
        avapiPause();
        if (res == 0) {
            AVAPIs.avClientStop();
            AVAPIs.avDeInitialize();
            IOCTLAPIs.IOCTL_Connect_Stop();
            IOCTLAPIs.IOCTL_DeInitialize();
        }
    }

    /**
     * Same-process binder. Clients call getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public ReceivedDvrDataService getService() {
            return ReceivedDvrDataService.this;
        }
    }

    private getSTKData mGetSTKData;

    /**
     * Main-view callbacks. Most are called from MyHandler on the main thread. getVideoData and
     * stkLinkStaues come from the video thread, and wifiDone from whichever thread called
     * startAmba or startStk.
     */
    public interface getSTKData {

        void getRecstate(int recstate);

        void sdFileStopRecOk(int result);

        void getStkResolution(int resolution);

        void stkLinkStaues(int linkerror);

        void getCmdOpenAudioTypeData(int audioType);

        void fmtSDTip();

        void openAudioFaile();

        void getMcardStatus();

        void disMcardStatusDialog();

        /**
         * Only the first size bytes of frame are valid, and the array is overwritten by the next
         * receive.
         */
        void getVideoData(byte[] frame, int size, long timestemp);

        void wifiDone();

        void wifiDoneSTKRestart();

        void showFmSDDialog();

        void ispVersion(String version);

        void badCard(boolean is);
    }

    /**
     * Replaces any earlier listener. Passing null stops these callbacks.
     */
    public void setSTKData(getSTKData mdata) {
        this.mGetSTKData = mdata;
    }

    private getScreenFullSTKData mScreenFullSTKData;

    /**
     * Full-screen view callbacks. It gets the same frames and state events as getSTKData but no
     * link-status or Wi-Fi callbacks.
     */
    public interface getScreenFullSTKData {

        void getRecstate(int recstate);

        void getStkResolution(int resolution);

        void stkLinkStaues(int linkerror);

        void getCmdOpenAudioTypeData(int audioType);

        void fmtSDTip();

        void openAudioFaile();

        void getMcardStatus();

        void disMcardStatusDialog();

        void getVideoData(byte[] frame, int size, long timestemp);

        void showFmSDDialog();

        void badCard(boolean is);

        void sdFileStopRecOk(int result);
    }

    public void setScreenFullSTKData(getScreenFullSTKData mscreen) {
        this.mScreenFullSTKData = mscreen;
    }

    /**
     * Settings-screen callbacks. They are called from MyHandler, from updataPassword and
     * updataChannel, and, through ambaDataRece, from dataChannelListener.
     */
    public interface showLoadingListener {
        void dismissLoading();

        void stkRecTime(int rectime);

        void stkGsensor(byte v);

        void stkGetResolution(int resolution);

        void ispVersion(String ispVersion);

        void stkStopCarRecTime(int rectime);

        void updataPassWordDone();

        void noSDCard(boolean nosd);

        void setRecTimeFaile();

        void setFomSDStopFaile();

        void ambaDataRece(int channelType, Object data, String... extra);
    }

    public void setShowLoadingListener(showLoadingListener show) {
        this.mShowLoadingListener = show;
    }

    /**
     * The device's reply is handled by the SET_SNAPSHOT_REQ branch of the handler.
     */
    public void takePhoto() {
        LogUtils.e(TAG, "takePhoto222222222222222222222222222");
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetSnapshotReq
                .parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    18, data,
                    data.length);
            LogUtils.e(TAG, "takePhoto3333333333333333333333333333333333");
        }
    }

    public int setting_audio = 0;
    private boolean isFromScreen = false;

    /**
     * Stores the requested audio type and which view asked, then starts the stop-record chain. The
     * audio setting itself is sent by setAudioCmd only after the stop succeeds.
     */
    public void openAudio(int audioType, boolean is) {
        setting_audio = audioType;
        isFromScreen = is;
        stopRecVideo("from.audio.setting");

        LogUtils.e(TAG, "openAudio22222222222222222222222222222222audioType==" + audioType);
    }

    /**
     * Sends the new audio setting and then a read-back. isAudioPress makes the read-back reply
     * restart recording.
     */
    private void setAudioCmd() {
        isAudioPress = true;
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlAudioRecSetReq
                .parseContent(setting_audio);
        if (res == 0) {
            LogUtils.e(TAG, "openAudio3333333333333333333333333333");
            AVAPIs.avSendIOCtrl(0,
                    18, data,
                    data.length);
        }

        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlAudioRecGetReq
                .parseContent();
        if (res == 0) {
            LogUtils.e(TAG, "openAudio44444444444444444444");
            AVAPIs.avSendIOCtrl(0,
                    18, data1,
                    data1.length);
        }
    }

    /**
     * Requests a locked recording. The reply is handled in the RECORD_LOCK branch, which toasts on
     * result 0.
     */
    public void urgentRecord() {
        LogUtils.e(TAG, "urgentRecord22222222222222222222222222222222");
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlRecordLockReq
                .parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    18, data,
                    data.length);
            LogUtils.e(TAG, "urgentRecord333333333333333333333333333333333");
        }
    }

    /**
     * The format goes through the stop-record chain. fmtSDCmd runs after the stop reply, and a
     * successful format reply restarts recording.
     */
    public void fmtSD() {
        stopRecVideo("from.formatcard");
    }

    /**
     * Tag of the pending stop-record chain. stopRecVideo sets it, and the SET_REC reply handler
     * clears it.
     */
    private String fromFlag = null;

    public void fmtSDCmd() {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq
                .parseContent();
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data,
                    data.length);
    }

    private int resolutionCmdType = 3;

    /**
     * The resolution is sent only after recording has stopped, through resolutionCmd.
     */
    public void setResolution(int resolution) {
        resolutionCmdType = resolution;
        stopRecVideo("from.resolution.setting");
    }

    /**
     * Marks a pending change, then sends the set and a read-back. The read-back reply restarts
     * recording and shows the toast.
     */
    private void resolutionCmd() {
        isSetResolution = true;
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlResolutionSetReq
                .parseContent(resolutionCmdType);
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    18, data,
                    data.length);
        }
        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq
                .parseContent();
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data1,
                    data1.length);
    }

    /**
     * A plain query. Its reply also clears any pending isSetResolution.
     */
    public void getResolution() {
        LogUtils.e(TAG, "getResolution----------1111111");
        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlResolutionGetReq
                .parseContent();
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data1,
                    data1.length);
    }

    private int recTime = 60;
    public boolean isStopRecVideo = false;

    /**
     * Stores the value and starts the stop-record chain. recTimeCmd sends it once the stop
     * succeeds.
     */
    public void setRecTime(int rectime) {
        recTime = rectime;
        stopRecVideo("from.rec.time");
    }

    /**
     * Set plus read-back. The read-back reply restarts recording because isSetRecTime is true.
     */
    private void recTimeCmd() {
        isSetRecTime = true;
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlRectimeSetReq
                .parseContent(recTime);
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    18, data,
                    data.length);
        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq
                .parseContent();
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data1,
                    data1.length);
    }


    /**
     * A plain query. The reply only reaches the loading listener.
     */
    public void getRecTime() {

        LogUtils.e(TAG, "getRecTime---------------------------1111111111111111111111111");


        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlRectimeGetReq
                .parseContent();
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data1,
                    data1.length);
    }

    /**
     * These send prebuilt or caller-built custom payloads. Replies come back as CUSTOM_REQ and are
     * sorted by their first byte.
     */
    public void getStopCarRecordTime() {
        customCommand(IntenetUrl.GET_STOP_CAR_RECORD_TIME);
    }

    public void setStopCarRecordTime(byte[] stopCarTime) {

        customCommand(stopCarTime);
    }

    public void getGSensor() {

        customCommand(IntenetUrl.GET_GSENSOR);
    }

    public void setGSensor(byte[] v) {

        customCommand(v);
    }

    private boolean isSetRecTime = false;
    private boolean isSetResolution = false;

    /**
     * Called by the STK timer on every 2.1 s cycle as well as on demand.
     */
    public void getPhotoandEvent() {
        customCommand(IntenetUrl.SEARCH_PHOTO_EVENT_FULL);
    }

    public void getDvrIspVersion() {
        customCommand(IntenetUrl.SEARCH_DVR_ISP_VERSION);
    }

    /**
     * Wraps the raw bytes in a custom IOCtrl request. The argument must not be null, since it is
     * logged in hex first.
     */
    public void customCommand(byte[] data) {
        LogUtils.e(TAG, "customCommand----==" + Bytes2HexStr(data, data.length));
        byte[] data1 = AVIOCTRLDEFs.SMsgAVIoctrlCustomReq
                .parseContent(data);
        if (res == 0)
            AVAPIs.avSendIOCtrl(0,
                    0, data1,
                    data1.length);
    }

    /**
     * Resends the AP settings with the stored SSID and channel and the new password, so an
     * APSETTING reply must have arrived first. The done callback fires right after sending, not on
     * a device reply.
     */
    public void updataPassword(String psw) {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlApsettingSetReq
                .parseContent(m_wifi_ssid, psw, m_wifichannel);
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0, data,
                    data.length);
        }
        if (mShowLoadingListener != null) {
            mShowLoadingListener.updataPassWordDone();
        }
    }

    /**
     * Same as updataPassword but changes only the channel, keeping the stored SSID and password.
     */
    public void updataChannel(int channel) {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlApsettingSetReq
                .parseContent(m_wifi_ssid, m_wifi_password, channel);
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0, data,
                    data.length);
        }

        LogUtils.e(TAG, "updataChannel----==" + Bytes2HexStr(data, data.length));

        if (mShowLoadingListener != null) {
            mShowLoadingListener.updataPassWordDone();
        }
    }

    /**
     * The reply refreshes the stored SSID, password and channel in the APSETTING branch.
     */
    public void getWifiInfo() {
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlApsettingGetReq
                .parseContent();
        if (res == 0) {
            AVAPIs.avSendIOCtrl(0,
                    0, data,
                    data.length);
        }
    }

    /**
     * Writes each byte as two uppercase hex digits followed by a space, so {0x0A, 0xFF} gives "0A
     * FF ". It returns null for a null array or a length of 0 or less, and data_length must not
     * exceed the array length.
     */
    public static String Bytes2HexStr(byte[] b, int data_length) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if ((b != null) && (data_length > 0)) {
            for (int n = 0; n < data_length; n++) {
                stmp = Integer.toHexString(b[n] & 0xFF).toUpperCase();
                if (stmp.length() < 2)
                    sb.append(0);
                sb.append(stmp);
                sb.append(' ');
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * Receives every RemoteCam channel event, forwarded by dataChannelListener.
     */
    public interface ambaReturnScroofullListener {
        void onChannelEvent(int channelType, Object param, String... begin);
    }

    public void setAmbaReturnScroofullListener(ambaReturnScroofullListener mdata) {
        this.mAmbaReturnScroofullListener = mdata;
    }

    /**
     * Receives every RemoteCam channel event except type 65.
     */
    public interface ambaReturnMainListener {
        void onChannelEvent(int channelType, Object param, String... begin);
    }

    public void setAmbaReturnMainListener(ambaReturnMainListener mdata) {
        this.mAmbaReturnMainListener = mdata;
    }

    private boolean isInMainActivity = true;

    public void setIsInMainActivity(boolean is) {
        isInMainActivity = is;
    }

    /**
     * onData gets media-list text, and handleDataChannelEvent gets file transfer and delete
     * events.
     */
    public interface AmbaListMediaListener {
        void onData(String data);

        void handleDataChannelEvent(int channelType, Object param, String... begin);
    }

    public void setAmbaListMediaListener(AmbaListMediaListener mdata) {
        this.mAmbaListMediaListener = mdata;
    }

    /**
     * Asks the Wi-Fi manager for the current IP and formats it with intToIp.
     */
    private String getWifiIpAddr() {

        Context context = getApplication().getApplicationContext();

        WifiManager CMDwifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

        return intToIp(CMDwifiManager.getConnectionInfo().getIpAddress());
    }

    private String intToIp(int i) {
        return String.format("%d.%d.%d.%d", i & 0xFF, (i >> 8) & 0xFF, (i >> 16) & 0xFF,
                (i >> 24) & 0xFF);
    }

    /**
     * Like most RemoteCam wrappers below, this acts only while getWifiCon passes and startAmba has
     * created mRemoteCam. Otherwise the call is silently dropped.
     */
    public void startSession() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.startSession();
        }
    }

    public void stopSession(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.stopSession(from);
        }
    }

    public void debugLastCmdResponse(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.debugLastCmdResponse(from);
        }
    }

    public void actionQuerySessionHolder() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.actionQuerySessionHolder();
        }
    }

    public void cancelGetFile(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.cancelGetFile(from);
        }
    }

    /**
     * Unlike most wrappers, this skips the Wi-Fi check, so it still runs after the network drops.
     */
    public void reset() {
        if (mRemoteCam != null) {
            mRemoteCam.reset();
        }
    }

    public void resetDataChannel() {
        if (mRemoteCam != null) {
            mRemoteCam.resetDataChannel();
        }
    }

    /**
     * The three list calls differ only in the category string passed: "normal", "event" or
     * "photo".
     */
    public void getSDFileNormalList() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getAmbaSDFileList("normal");
        }
    }

    public void getSDFileEventList() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getAmbaSDFileList("event");
        }
    }

    public void getSDFilePhotoList() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getAmbaSDFileList("photo");
        }
    }

    public void downAmbaSDFile(String fileName) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getFile(fileName);
        }
    }

    public void ambaTakePhoto() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.takePhoto();
        }
    }

    public void deleteAmbaSDFile(String fileName) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.deleteFile(fileName);
        }
    }

    public void getAmbaVideoResolution() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getVideoResolution();
        }
    }

    public void getMicPhoneStatus() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getMicPhoneStatus();
        }
    }

    public void setSetting(String setting) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.setSetting(setting);
        }
    }

    public void setMicphoneStatusset(String key, String value) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.setMicphoneStatusset(key, value);
        }
    }

    public void getAmbaTotalDiskSpace() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getTotalDiskSpace();
        }
    }

    /**
     * Picks slot D: when the card directory reported by RemoteCam is "/tmp/fuse_d/", and C:
     * otherwise.
     */
    public void formatAmbaSD() {
        if (getWifiCon() && mRemoteCam != null) {
            String slot;
            if ("/tmp/fuse_d/".equals(mRemoteCam.sdCardDirectory())) {
                slot = "D:";
            } else {
                slot = "C:";
            }
            LogUtils.e(TAG, "slot==" + slot);
            mRemoteCam.formatSD(slot);
        }
    }

    public void setAmbaVideoResolution(String key, String value) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.setVideoResolution(key, value);
        }
    }

    public void setPassword(String password) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.setPassword(password);
        }
    }

    public void appStatus() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.appStatus();
        }
    }

    public void setAmbaSetting(String key, String value) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.setAmbaSetting(key, value);
        }
    }

    public void ambaUrgentRecord() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.urgentRecord();
        }
    }

    public void getSettingOptions(String setting) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSettingOptions(setting);
        }
    }

    public void getSensitivity() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSensitivity();
        }
    }

    public void getStartupRecordTime() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getStartupRecordTime();
        }
    }

    public void getSplitTime() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSplitTime();
        }
    }

    public void startLiveStream(String from) {
        if (getWifiCon()) {
            LogUtils.e("startLiveStream in service 111111----from==" + from);
            if (mRemoteCam != null) {
                mRemoteCam.startLiveStream();
            }
        }
    }

    /**
     * No Wi-Fi check, so a stream can still be stopped after the network drops.
     */
    public void stopLiveStream(String from) {
        if (mRemoteCam != null) {
            mRemoteCam.stopLiveStream(from);
        }
    }

    public void putFile(String source, String target) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.putFile(source, target);
        }
    }

    public void burnFW(String path) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.burnFW(path);
        }
    }

    public void ambaGetSDStatus() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getAmbaSDStatus();
        }
    }

    public void stopRecord() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.stopRecord();
        }
    }

    public void startRecord() {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.startRecord();
        }
    }

    public void getSDNormalCapacity(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSDCapacity("normal", from);
        }
    }

    public void getSDEventCapacity(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSDCapacity("event", from);
        }
    }

    public void getSDPhotoCapacity(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getSDCapacity("photo", from);
        }
    }

    public void getDeviceInfo(String from) {
        if (getWifiCon() && mRemoteCam != null) {
            mRemoteCam.getDeviceInfo(from);
        }
    }

    /**
     * Fans each RemoteCam event out to the registered listeners. One event can reach several of
     * them: the media list listener, the loading listener, and both return listeners. A
     * query-session-holder event is also answered straight back through RemoteCam.
     */
    private IChannelListener dataChannelListener = new IChannelListener() {
        @Override
        public void onChannelEvent(int channelType, Object param, String... begin) {
            // For media-list events, param is cast to String, so it must be text.
            if (channelType == CMD_CHANNEL_EVENT_LS_MEDIA) {
                if (mAmbaListMediaListener != null) {
                    LogUtils.e(TAG, "STREAM_CHANNEL_LS_MEDIA___type==" + channelType);
                    LogUtils.e(TAG, "STREAM_CHANNEL_LS_MEDIA___param==" + (String) param);
                    mAmbaListMediaListener.onData((String) param);
                }
            }

            // File transfer, cancel and delete events, plus raw type 50, go to the media list
            // listener together with their extra strings.
            boolean isFileEvent = (channelType == DATA_CHANNEL_EVENT_GET_START
                    || channelType == DATA_CHANNEL_EVENT_GET_PROGRESS
                    || channelType == DATA_CHANNEL_EVENT_GET_FINISH
                    || channelType == CMD_CHANNEL_EVENT_CANCEL_XFER
                    || channelType == 50
                    || channelType == CMD_CHANNEL_EVENT_DEL
                    || channelType == DATA_CHANNEL_EVENT_GET_FILE_SIZE);

            if (isFileEvent) {
                if (mAmbaListMediaListener != null) {
                    LogUtils.e(TAG, "DATA_CHANNEL_MSG__type==" + channelType);
                    LogUtils.e(TAG, "DATA_CHANNEL_MSG__param==" + param);
                    mAmbaListMediaListener.handleDataChannelEvent(channelType, param, begin);
                }
            }

            // This fixed set of types reaches the loading listener without the extra strings.
            if (channelType == 18
                    || channelType == CMD_CHANNEL_EVENT_SET_SETTING
                    || channelType == CMD_CHANNEL_EVENT_GET_SETTING
                    || channelType == 14
                    || channelType == 515
                    || channelType == 516
                    || channelType == 517
                    || channelType == 54
                    || channelType == 55
                    || channelType == 64
                    || channelType == 65) {
                if (mShowLoadingListener != null) {
                    mShowLoadingListener.ambaDataRece(channelType, param);
                }
            }

            // Type 65 is held back from the main listener but still reaches the full-screen one.
            if (mAmbaReturnMainListener != null && channelType != 65) {
                mAmbaReturnMainListener.onChannelEvent(channelType, param, begin);
            }

            if (mAmbaReturnScroofullListener != null) {
                mAmbaReturnScroofullListener.onChannelEvent(channelType, param, begin);
            }

            if (channelType == CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER && mRemoteCam != null) {
                LogUtils.e(TAG, "CMD_CHANNEL_EVENT_QUERY_SESSION_HOLDER========================================" + channelType);

                mRemoteCam.actionQuerySessionHolder();
            }

        }
    };

    /**
     * Acts only when BaseApplication's flag is set, then clears it, so repeated broadcasts do
     * nothing until the flag is set again.
     */
    BroadcastReceiver outListFileListStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("out.of.file.list".equals(intent.getAction()) && BaseApplication.getIntance().getOkOutOfFileList()) {
                outOfFile();
                BaseApplication.getIntance().setOkOutOfFileList(false);
            }
        }
    };

    /**
     * Resumes the STK media stream, restarts the reader threads and asks the device to record
     * again.
     */
    public void outOfFile() {
        avapiResume();
        startReceivedThread();
        startRecVideo("outOfFile");

    }

    /**
     * Clears the exit and reset flags. Media is resumed only if the SDK initialized.
     */
    public void avapiResume() {
        m_exit_flag = 0;
        m_reset_flag = 0;
        if (res == 0) {
            LogUtils.e(TAG, "----------avapiResume----------");
            AVAPIs.avMediaResume();
        }
    }

    private WifiAdmin mWifiAdmin;
    /**
     * The record state seen at the last change. Its starting value of -1 lets the first report
     * count as a change.
     */
    private int pre_m_recstate = -1;
    public String m_curSSID;


    /**
     * Checks once a second. errortime rises only on seconds when the phone is still on the start
     * SSID, has an IP and m_linkerror is 1, and drops to 0 once the link recovers. On the 11th
     * such second a reset is posted, about 14 s after the last frame given the video thread's 3 s
     * threshold. The reset is skipped while JudgeRecording() returns exactly 4.
     */
    private Runnable monitorSSID = new Runnable() {
        public void run() {
            int errortime = 0;
            String currSSID = m_curSSID;
            try {
                while (m_exit_flag != 1) {
                    if ((mWifiAdmin.getSSID() != null) && (currSSID.equals(mWifiAdmin.getSSID())) && (mWifiAdmin.getIpAddress() != 0)) {
                        if (m_linkerror == 1) {
                            errortime += 1;
                            if (errortime > 10) {
                                if (JudgeRecording() != 4) {
                                    LogUtils.e(TAG, "reset start");
                                    Message msg = new Message();
                                    msg.what = MSG_RESETSOCKETVIEW;
                                    myHandler.sendMessage(msg);
                                    errortime = 0;
                                }
                            }
                        } else {
                            errortime = 0;
                        }
                    }
                    Thread.sleep(1000L);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Polls m_bConnectedOK up to 501 times at 10 ms, about 5 s. A nonzero timewait adds a 1500 ms
     * pause after the connection is seen. An interrupt ends the wait early.
     */
    private void WaitSocketConnected(int timewait) {
        for (int i = 500; i >= 0; i--) {
            try {
                Thread.sleep(10L);
                if (m_bConnectedOK) {
                    if (timewait != 0)
                        Thread.sleep(1500L);
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Runs on its own thread from the handler. It marks the link down and flags a reload for the
     * next reply before resetting the SDK client, then asks the device to record again.
     */
    private Runnable resetSocketView = new Runnable() {
        public void run() {
            LogUtils.e(TAG, "resetSocketView");
            m_bConnectedOK = false;
            m_reset_flag = 1;
            AVAPIs.avClientReset();
            startRecVideo("resetSocketView");
        }
    };

    /**
     * True only when Wi-Fi is connected and the network's SSID contains a fixed device name
     * fragment. Every Wi-Fi-gated RemoteCam call depends on this check.
     */
    private boolean getWifiCon() {
        if (linkWifi.isWifiConn()) {
            String ssid = linkWifi.getSSIDByNetWorkId();
            if (ssid != null && ssid.contains("TOYOTA_DVR")) {
                return true;
            }
        }
        return false;
    }

    public static final int RxStatisticInterval = 5;

    public void startVF() {
    }

    public void stopVF() {
    }
}
