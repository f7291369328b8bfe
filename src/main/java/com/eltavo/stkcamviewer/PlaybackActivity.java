/*
 * Plays a recorded file from the camera and lets the user seek and pause it. onResume starts
 * playback through AVAPIs, which returns the length in seconds. It then starts a VideoThread that
 * copies received frames into playbackView.gVideoBuffer, plus a timer that sends a state request
 * every 2.1 s. Progress and seek-complete messages arrive on myHandler, which is handed to
 * playbackView. They drive the seek bar and the setPause state: 0 playing, 1 pause asked, 2
 * paused, 3 resume seek sent. onPause tears down in reverse order and saves the position so the
 * next onResume restarts there.
 */
package com.eltavo.stkcamviewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackActivity extends BaseActivity {

    private RelativeLayout btnBack;
    private TextView txtFileName;
    private RelativeLayout topControlBar;
    private static String TAG = "PlaybackActivity";
    private SeekBar playSeek;
    private TextView txtpbendtime;
    private TextView txtpbstarttime;
    /**
     * Length returned by avPlaybackStart; also the seek bar maximum.
     */
    private int total_sec;
    /**
     * Divisor from seek bar progress to position; set to 1 in onResume.
     */
    private int stepoffset_sec;
    /**
     * Start position passed to avPlaybackStart; onPause stores cache_cur_sec here so a resume
     * continues from the last reported position.
     */
    public int playback_play_index;
    public int cache_cur_sec;
    /**
     * Nonzero while a seek is awaiting MSG_VIDEO_SEEK_COMPLETE; while set, progress updates are
     * ignored.
     */
    public int target_sec;
    private VideoThread vthread = null;
    private Intent intent;
    private Bundle bundle;
    public String m_curPlaybackFilename;

    /**
     * Size of the receive buffer; avRecvFrameData is told this limit.
     */
    private static final int FRAME_MAX_LENGTH = 200000;
    private static final int MSG_RESET = 0xA019;
    private static final int MSG_AP_SETTING_DONE = 0x0203;


    public PlaybackView playbackView;

    private int m_linkerror = 0;

    private static final int GoPauseZoneWidth = 400; //dropzonewidth in video view
    private static final int GoPauseZoneHeight = 400; //dropzonehight in video view

    public boolean setVisible = true;
    /**
     * Pause state: 0 playing, 1 tap asked for pause, 2 paused with position held in
     * sec_cache_for_Pause_in, 3 resume seek sent and awaiting completion.
     */
    public int setPause = 0;
    public int sec_cache_for_Pause_in = 0;
    public int pause_update_now = 0;

    /**
     * Reused for every received frame; safe to overwrite because AddItem copies the bytes out.
     */
    byte[] frameBuffer = new byte[FRAME_MAX_LENGTH];
    byte[] cmdBuffer = new byte[1024];
    /**
     * True while the user drags the seek bar, so incoming progress does not move the thumb under
     * their finger.
     */
    public boolean seek_tracking = false;
    public Timer timer = null;
    public TimerTask task = null;

    /**
     * Cycles 0 to 20, one step per 100 ms tick; the state request is sent only on 0, so once every
     * 21 ticks, that is 2.1 s.
     */
    public int timerCount = 0;

    public static final boolean g_SupportSeekAndPause = true;//video support seek and pause when true
    public float gRxFrameRate = 0.0f;
    /**
     * Pending seek requests; bSended marks the one already passed to avPlaybackStart.
     */
    public ArrayList<SeekCmdItem> m_SeekCmdList = new ArrayList<SeekCmdItem>();
    public class SeekCmdItem {
        int nSeekSec;
        boolean bSended;

        public SeekCmdItem(int nSeeksec, boolean bsended) {
            nSeekSec = nSeeksec;
            bSended = bsended;
        }
    }


    public static final int RxStatisticInterval = 5;  //frame rate statistic interval in seconds
    public static final int MSG_VIDEO_SEEK = 0xA008;
    public static final int MSG_VIDEO_SEEK_COMPLETE = 0xA009;


    /**
     * Created during construction, so it is bound to the looper of the thread that builds the
     * activity.
     */
    public MyHandler myHandler = new MyHandler(this);

    /**
     * Reads the file name from the play_filename extra before building the view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        this.intent = getIntent();
        if (null != intent)
            this.bundle = intent.getExtras();
        if (null != bundle) {
            this.m_curPlaybackFilename = bundle.getString("play_filename");
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must come before setContentView, or Android throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //不显示标题窗口
        setContentView(R.layout.activity_playback);

        txtFileName = (TextView) findViewById(R.id.txtFileName);
        txtFileName.setText(m_curPlaybackFilename);

        btnBack = (RelativeLayout) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(onBackBtnClick);

        topControlBar = (RelativeLayout) findViewById(R.id.toolbarTop);

        playSeek = (SeekBar) findViewById(R.id.seekPlayback);
        // Placeholder maximum until onResume learns the real length.
        playSeek.setMax(30);  //initial value for not  seek
        playSeek.setOnSeekBarChangeListener(onSeekBarChangeListener);

        txtpbendtime = (TextView) findViewById(R.id.txtpbendtime);
        txtpbstarttime = (TextView) findViewById(R.id.txtpbstarttime);
        playSeek.setVisibility(View.VISIBLE);
        txtpbendtime.setVisibility(View.VISIBLE);
        txtpbstarttime.setVisibility(View.VISIBLE);

        playbackView = (PlaybackView) findViewById(R.id.playbackView);
        // Gives the view this handler and activity so it can post progress messages and read the
        // public fields.
        playbackView.mHandler = myHandler;
        playbackView.spParent = PlaybackActivity.this;
        playbackView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // 200 of 255 gives a window brightness of about 0.78.
        setBrightness(200);
        playback_play_index = 0;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Starting playback returns the length, used both for the end label and as the seek range.
        total_sec = AVAPIs.avPlaybackStart(m_curPlaybackFilename, playback_play_index);
        LogUtils.e(TAG,"onResume: totalsec==" + total_sec);
        LogUtils.e(TAG,"onResume: totalsec==" + StringUtils.generateTime(total_sec));

        txtpbendtime.setText(StringUtils.generateTime(total_sec));

        // Any result of 3 or less, including zero and negatives, counts as failure. The return
        // keeps the thread and timer from starting.
        if (total_sec <= 3) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_playback_fail), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (null != playSeek && total_sec > 0) {
            if (g_SupportSeekAndPause) {
                // total_sec is an int, so this branch runs only at exactly Integer.MAX_VALUE,
                // where the division also gives 1. Either way, progress equals position.
                if (total_sec >= Integer.MAX_VALUE) {
                    this.playSeek.setMax(Integer.MAX_VALUE);
                    stepoffset_sec = total_sec / Integer.MAX_VALUE;
                } else {
                    this.playSeek.setMax(total_sec);
                    stepoffset_sec = 1;
                }
            }
            cache_cur_sec = 0;
            target_sec = 0;
        }
        // Source first, then the receiving thread, then the timer.
        playbackView.setSource();
        startVideoThread();
        startTimer();

        LogUtils.e(TAG,"stepoffset_sec==" + stepoffset_sec + "total_sec==" + total_sec);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        // Teardown order: timer, surface, then a joined receive thread. The thread has left its
        // loop before avPlaybackStop runs.
        stopTimer();
        playbackView.surfaceDestroyed(null);
        stopVideoThread();
        AVAPIs.avPlaybackStop();

        // Saved so the next onResume passes it to avPlaybackStart.
        playback_play_index = cache_cur_sec;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");
        // Drops queued messages so none reach the handler after destruction.
        myHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            //滑动事件
            case MotionEvent.ACTION_MOVE:
                break;
            // 往下抬的事件
            case MotionEvent.ACTION_UP:
                boolean inZone = false;
                float posx = event.getX();
                float posy = event.getY();

                if (g_SupportSeekAndPause) {
                    int play_center_x = playbackView.getWidth() / 2;
                    int play_center_y = playbackView.getHeight() / 2;
                    // The zone is 400 by 400 pixels around the view centre, with strict bounds.
                    // For a 1080 by 720 view, x must lie in (340, 740) and y in (160, 560).
                    if (posx > (play_center_x - GoPauseZoneWidth / 2) && posx < (play_center_x + GoPauseZoneWidth / 2) && posy > (play_center_y - GoPauseZoneHeight / 2) && posy < (play_center_y + GoPauseZoneHeight / 2)) {
                        inZone = true;
                    }

                    // A tap in the zone while controls are visible only changes pause state: 0
                    // goes to 1, and 2 sends the resume seek and goes to 3. Taps in states 1 and 3
                    // do nothing.
                    if (inZone && setVisible) {
                        if (setPause == 0) {
                            setPause = 1;
                        } else if (setPause == 2) {
                            SeekForPauseOut();
                            setPause = 3;
                        }

                        //we don't hide controller if geasture start or finish in dropzone
                        break;
                    }
                }

                // outside the pause zone, or controls hidden: toggle the controls
                if (!setVisible) {
                    if (playSeek != null) {
                        playSeek.setVisibility(View.VISIBLE);
                        txtpbendtime.setVisibility(View.VISIBLE);
                        txtpbstarttime.setVisibility(View.VISIBLE);
                    }
                    setVisible = true;
                } else {
                    if (playSeek != null) {
                        playSeek.setVisibility(View.GONE);
                        txtpbendtime.setVisibility(View.GONE);
                        txtpbstarttime.setVisibility(View.GONE);
                    }
                    setVisible = false;
                }
                break;
        }
        // Always consumes the event.
        return true;
    }

    public void setBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Maps 0 to 255 onto the 0 to 1 range the window expects; values are not clamped here.
        lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
        getWindow().setAttributes(lp);
    }

    //设置弹出提示框
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 asks the device to format its card, id 3 asks it to reset and then closes this
        // screen through MSG_RESET, and id 4 is an alert with only OK.
        switch (id) {
            case 2:
                return new AlertDialog.Builder(PlaybackActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.title_formatcard)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                byte[] cmdParam = AVIOCTRLDEFs.SMsgAVIoctrlFmtsdReq.parseContent();
                                AVAPIs.avSendIOCtrl(0, 0, cmdParam, cmdParam.length);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
            case 3:
                return new AlertDialog.Builder(PlaybackActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.set_default)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                byte[] param = AVIOCTRLDEFs.SMsgAVIoctrlResetReq.parseContent();
                                AVAPIs.avSendIOCtrl(0, 0, param, param.length);

                                Message msg = new Message();
                                msg.what = MSG_RESET;
                                myHandler.sendMessage(msg);
                            }
                        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();
            case 4:
                return new AlertDialog.Builder(PlaybackActivity.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.tip_errorsd)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
            default:
                return null;
        }
    }


    public void startTimer() {
        // The null checks keep a second task from being scheduled. The task runs on the Timer's
        // own thread, not the UI thread.
        if (timer == null && task == null) {
            timerCount = 0;
            timer = new Timer();
            task = new TimerTask() {
                @Override
                public void run() {
                    if (timerCount == 0) {
                        byte[] param = AVIOCTRLDEFs.SMsgAVIoctrlEscStateReq.parseContent();
                        AVAPIs.avSendIOCtrl(0, 0, param, param.length);
                    }

                    if (timerCount >= 20) {
                        timerCount = -1;
                    }
                    timerCount++;
                }
            };
            // First run is immediate, then every 100 ms.
            timer.schedule(task, 0, 100);
        }
    }

    public void stopTimer() {
        if (timer != null && task != null) {
            task.cancel();
            // Nulling both lets startTimer create a fresh pair later.
            task = null;
            timer.cancel();
            timer = null;
        }
    }

    public void startVideoThread() {
        // At most one receive thread exists at a time.
        if (vthread == null) {
            vthread = new VideoThread();
            vthread.start();
        }
    }

    public void stopVideoThread() {
        if (vthread != null) {
            vthread.stopThread();
            boolean retry = true;
            // Retries the join after an interrupt, so the caller blocks until run has returned.
            // The loop can still be inside avRecvFrameData or its 30 ms sleep.
            while (retry) {
                try {
                    vthread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            vthread = null;
        }
    }

    private class VideoThread extends Thread {

        // Set at construction, so a stopThread that comes before run has started still ends the
        // loop.
        public volatile boolean mbRunning = true;

        public void stopThread() {
            mbRunning = false;
        }


        /**
         * Only mt is read; wm and over_cnt are ignored, and the result is always false, so the
         * caller always adds. At most one head item is removed per call. With a limit of 3, a size
         * of 4 drops to 3 and the add brings it back to 4, so the buffer settles at limit plus
         * one. Each drop also zeroes playbackView.mVideoTimeOffset.
         */
        public boolean DropPolicy(int mt, int wm, int over_cnt) {
            if (mt == MediaBuffer.MEDIA_TYPE_MJPG) {
                int VideoBufferMax = 3;
                if (VideoView.g_TimeStampSerialize)
                    VideoBufferMax = VideoView.VideoBufferMax[VideoView.VideoBufferIndex];
                if (playbackView.gVideoBuffer.GetSize() > VideoBufferMax) {
                    playbackView.gVideoBuffer.RemoveItem();
                    playbackView.mVideoTimeOffset = 0;
                }
            }
            return false;
        }

        /**
         * Loops until stopThread, receiving one frame per pass.
         */
        @Override
        public void run() {
            long curr = 0;
            long last = System.currentTimeMillis();

            m_linkerror = 0;
            long fps_curr = 0;
            long fps_last = 0;
            long linkerrortimeout = 0;

            fps_last = System.currentTimeMillis();

            byte[] frameInfo = new byte[12];
            int frameCount = 0;
            while (mbRunning) {
                curr = System.currentTimeMillis();
                // Length of the previous pass, added to the no-data time when nothing arrives.
                long process_time = curr - last;

                last = System.currentTimeMillis();
                try {

                    // ret is the frame size in bytes; zero or less means no frame this pass.
                    int ret = AVAPIs.avRecvFrameData(0, frameBuffer, FRAME_MAX_LENGTH, frameInfo, 12, null);

                    // big-endian 64-bit timestamp in bytes 4..11 of the frame info
                    long timestamp = ((0xffL & frameInfo[4]) << 56) |
                            ((0xffL & frameInfo[5]) << 48) |
                            ((0xffL & frameInfo[6]) << 40) |
                            ((0xffL & frameInfo[7]) << 32) |
                            ((0xffL & frameInfo[8]) << 24) |
                            ((0xffL & frameInfo[9]) << 16) |
                            ((0xffL & frameInfo[10]) << 8) |
                            ((0xffL & frameInfo[11]) << 0);

                    if (ret > 0) {
                        // The lock is held across the drop and the add so they change the buffer
                        // as one step.
                        synchronized (playbackView.vLock) {

                            if (true != DropPolicy(MediaBuffer.MEDIA_TYPE_MJPG, 0, 0)) {
                                playbackView.gVideoBuffer.AddItem(frameBuffer, 0, ret, timestamp, MediaBuffer.MEDIA_TYPE_MJPG);
                                frameCount++;
                            }
                            linkerrortimeout = 0;
                        }
                    } else {
                        // Waits 30 ms before polling again. About 3000 ms of empty passes in a row
                        // raise m_linkerror.
                        Thread.sleep(30);
                        linkerrortimeout += process_time;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fps_curr = System.currentTimeMillis();

                // m_linkerror is cleared only when run starts, so once set it stays 1 for this
                // thread.
                if (linkerrortimeout >= 3000) {
                    LogUtils.e(TAG, "linkerror = 1");
                    m_linkerror = 1;
                    linkerrortimeout = 0;
                }

                // Every 5 s or more, the frame rate is frames added divided by 5. For example, 125
                // frames gives 25.0.
                if (fps_curr - fps_last > 1000 * RxStatisticInterval) {
                    gRxFrameRate = frameCount / (1.0f * RxStatisticInterval);
                    LogUtils.i(TAG, "Framerate = " + gRxFrameRate);
                    fps_last = fps_curr;
                    frameCount = 0;
                }
            }
        }


    }

    /**
     * Holds the activity weakly so pending messages do not keep a finished activity alive.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Context> reference;
        public MyHandler(Context context) {
            reference = new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            PlaybackActivity parent = (PlaybackActivity) reference.get();
            if (parent != null) {
                switch (msg.what) {
                    // arg1 is the current position reported by the view.
                    case MSG_VIDEO_SEEK: {
                        parent.cache_cur_sec = msg.arg1;
                        if (g_SupportSeekAndPause) {
                            // The thumb moves only when no seek is pending, the user is not
                            // dragging, and playback is running.
                            if ((parent.target_sec == 0) && (!parent.seek_tracking) && (parent.setPause == 0)) {
                                int play_sec = parent.cache_cur_sec;
                                try {
                                    // For example, arg1 59 with a step of 1 gives 159, and with
                                    // total_sec 120 it is clamped to 120. The catch also covers a
                                    // step of 0.
                                    play_sec = (parent.cache_cur_sec+100) / parent.stepoffset_sec;
                                    if (play_sec > parent.total_sec) play_sec = parent.total_sec;
                                    parent.playSeek.setProgress(play_sec);
                                    parent.txtpbstarttime.setText(StringUtils.generateTime(play_sec));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Reaching the end counts as paused with position 0, so the next
                                // centre tap resumes through SeekForPauseOut.
                                if (parent.playSeek.getMax() - play_sec <= 0) {
                                    parent.sec_cache_for_Pause_in = 0;
                                    parent.setPause = 2;
                                }
                            }
                        }

                        // Completes a tap's pause request by capturing the position it paused at.
                        if (parent.setPause == 1) {
                            parent.sec_cache_for_Pause_in = msg.arg1;

                            parent.setPause = 2;
                        }
                    }
                    break;

                    case MSG_VIDEO_SEEK_COMPLETE: {
                        LogUtils.e(TAG,"seek MSG_VIDEO_SEEK_COMPLETE==" + StringUtils.generateTime(msg.arg1 / parent.stepoffset_sec));

                        // Drops requests already sent and keeps unsent ones.
                        if (parent.m_SeekCmdList != null && parent.m_SeekCmdList.size() > 0) {
                            ArrayList<SeekCmdItem> tmp = new ArrayList<SeekCmdItem>();// remove the sended Seek cmd item

                            for (int i = 0; i < parent.m_SeekCmdList.size(); i++) {
                                if (parent.m_SeekCmdList.get(i).bSended == false) {
                                    tmp.add(parent.m_SeekCmdList.get(i));
                                }
                            }

                            parent.m_SeekCmdList = tmp;
                        }
                        // Clearing target_sec lets MSG_VIDEO_SEEK move the thumb again.
                        parent.target_sec = 0;//receive seek complete and reset seek request

                        if (parent.setPause == 3) { //receive seek_pause complete and change into go state
                            parent.sec_cache_for_Pause_in = 0;
                            parent.setPause = 0;
                        }

                        if (parent.setPause == 2) {//receive seek_pause complete and can start timer when set pause available
                            parent.sec_cache_for_Pause_in = msg.arg1;
                            parent.pause_update_now = 1;
                        }

                    }
                    break;

                    // Sent after the reset request in dialog 3; closes the screen.
                    case MSG_RESET:
                        Toast.makeText(parent.getApplicationContext(), parent.getResources().getString(R.string.tip_reset), Toast.LENGTH_LONG).show();
                        parent.finish();
                        break;
                    case MSG_AP_SETTING_DONE:
                        Toast.makeText(parent.getApplicationContext(), parent.getResources().getString(R.string.tip_apsetting_done), Toast.LENGTH_LONG).show();
                        parent.finish();
                        break;
                }
            }
        }
    }


    /**
     * Resumes from a pause by restarting playback at sec_cache_for_Pause_in. The list is cleared
     * and refilled with one unsent item, so the checks below always pass. A target of 0 is
     * replaced by 51. target_sec stays set until MSG_VIDEO_SEEK_COMPLETE. The return of
     * avPlaybackStart is ignored here.
     */
    public void SeekForPauseOut() {

        SeekCmdItem ci = new SeekCmdItem(sec_cache_for_Pause_in, false);
        m_SeekCmdList.clear();
        m_SeekCmdList.add(ci);


        if (m_SeekCmdList != null && m_SeekCmdList.size() > 0) {
            if (m_SeekCmdList.get(0).bSended == false) {
                target_sec = m_SeekCmdList.get(0).nSeekSec;
                m_SeekCmdList.get(0).bSended = true;

                if (target_sec == 0) target_sec = 51;

                AVAPIs.avPlaybackStart(m_curPlaybackFilename, target_sec);


                txtpbstarttime.setText(StringUtils.generateTime(target_sec));
            }
        }
    }

    private View.OnClickListener onBackBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            {
                // Progress times step gives the position; for example, progress 75 with step 1
                // gives 75.
                int start_sec = (seekBar.getProgress() * stepoffset_sec);


                SeekCmdItem ci = new SeekCmdItem(start_sec, false);

                // The loop adds nothing to tmp, so every earlier item, sent or not, is discarded,
                // and after the add the list holds only ci.
                if (m_SeekCmdList.size() > 0) {
                    ArrayList<SeekCmdItem> tmp = new ArrayList<SeekCmdItem>();

                    for (int i = 0; i < m_SeekCmdList.size(); i++) {
                        if (m_SeekCmdList.get(i).bSended == false) {
                        } else {

                        }
                    }

                    m_SeekCmdList = tmp;
                }

                m_SeekCmdList.add(ci);

                if (m_SeekCmdList != null && m_SeekCmdList.size() > 0) {
                    // ci is the first item and unsent, so this always starts playback at its
                    // position, with 0 again turned into 51.
                    if (m_SeekCmdList.get(0).bSended == false) {
                        target_sec = m_SeekCmdList.get(0).nSeekSec;
                        m_SeekCmdList.get(0).bSended = true;

                        if (target_sec == 0) target_sec = 51;

                        AVAPIs.avPlaybackStart(m_curPlaybackFilename, target_sec);


                        txtpbstarttime.setText(StringUtils.generateTime(target_sec));
                    }
                }
            }

            // Progress can move the thumb again once seek complete also clears target_sec.
            seek_tracking = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            seek_tracking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }
    };
}
