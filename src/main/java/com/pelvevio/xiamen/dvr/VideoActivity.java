/*
 * Plays the video at inputurl in landscape on a GLSurfaceView, using the player methods inherited
 * from AbstractPlayerActivity. onResume creates an instance handle, and surface creation reads the
 * frame rate and posts the duration to the UI thread. A tap calls updatePlayBtnBg. When playback
 * starts, it sets isPlaying and starts a thread that requests one render every 1000 / frameRate
 * ms. Each drawn frame posts the current second to the handler, which moves the seek bar and the
 * time text. isPlaying is shared by the UI, render-request and GL threads, while playFlag and
 * pauseFlag decide whether the next start calls initplay or play. Vertical drags change brightness
 * on the left half and volume on the right half.
 */
package com.pelvevio.xiamen.dvr;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.ffmpeg.AbstractPlayerActivity;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.pelvevio.xiamen.dvr.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoActivity extends AbstractPlayerActivity implements
        View.OnTouchListener, View.OnClickListener {
    /**
     * These are the what codes that the handler switches on. Most are posted from the GL thread,
     * and HIDE_CTRL_LAYOUT is posted with a delay.
     */
    protected static final int UPDATE_PLAYER_VISIBLE = 3;
    private static final int UPDATE_SYSTEM_TIME = 0;
    private static final int UPDATE_CURRENT_POSITION = 1;
    private static final int HIDE_CTRL_LAYOUT = 2;

    private int mLayout;
    private GestureDetector mGestureDetector;

    private AudioManager mAudioManager;

    private int mMaxVolume;
    /**
     * Brightness change per pixel of drag: 0.3 divided by the screen height. A drag of half the
     * height moves brightness by 0.15.
     */
    private float maxBrightnessScreenHeightScale;
    /**
     * Volume steps per pixel of drag: the maximum volume divided by the screen height.
     */
    private float maxVlumeScreenHeightScale;
    /**
     * The volume captured in onDown, which changeVolume adds the drag offset to. toggleMute also
     * uses it to hold the volume from before muting.
     */
    private int currentVolume;
    private float mBrightness;

    private int mVolume;
    private GLSurfaceView mVideoview;
    private ImageView btn_play;
    private Button btn_voice;

    private LinearLayout ll_top_ctrl;
    private SeekBar sb_voice;
    private SeekBar sb_video;
    private TextView tv_current_position;
    private TextView tv_duration;
    private LinearLayout ll_bottom_ctrl;
    private ImageView mOperationPercent;
    private String path;// 视频的路径
    /**
     * The pattern has no fraction digits, so seconds are rounded to a whole number. With the
     * default half-even rounding, 12.6 becomes "13" and 12.5 becomes "12".
     */
    private DecimalFormat df;//初始化一个format，用于将double类型的小数点转出去
    /**
     * The handle returned by init in onResume and passed to renders and initSurface.
     */
    private long instance;
    /**
     * Set in onSurfaceCreated. It must be positive before the player thread runs, since that
     * thread divides 1000 by it.
     */
    protected int frameRate;
    private int width;
    private int height;
    /**
     * Written and read from the UI thread, the render-request thread and the GL thread, so it is
     * atomic.
     */
    private final AtomicBoolean isPlaying = new AtomicBoolean();
    /**
     * True means the next updatePlayBtnBg starts playback, and false means it pauses.
     */
    private boolean playFlag = false;
    /**
     * 1 means the next start calls initplay from the beginning. Any other value is what pause()
     * returned, and the next start calls play() instead.
     */
    private int pauseFlag = 1;
    private String timeDurMin;
    private String timeDurStr;
    private int timeDurInt;
    private double timeDur;
    protected String videoTimeStr;
    private final Runnable player = new Runnable() {
        @Override
        public void run() {
            Log.i("tag", "frameDelay:" + frameRate);
            // Integer division: 25 fps gives 40 ms and 30 fps gives 33 ms.
            final long frameDelay = 1000 / frameRate;
            Log.i("tag", "frameDelay:" + frameDelay);
            // The loop ends once isPlaying is cleared by a pause, onStop or the end of the video.
            // An interrupted sleep is only printed and the loop continues.
            while (isPlaying.get()) {
                mVideoview.requestRender();
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs on the main thread, so views touched here are safe to change even though the GL thread
     * posts the messages.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_SYSTEM_TIME://更新视频总时长
                    setDuration();
                    break;
                case UPDATE_CURRENT_POSITION:// 更新播放的进度
                    updateCurrentPosition();
                    break;
                case HIDE_CTRL_LAYOUT:
                    toggleCtrlLayout();
                    break;
                case UPDATE_PLAYER_VISIBLE:
                    btn_play.setVisibility(View.VISIBLE);
                    // Reached when renders reports the end of the video. The play button comes
                    // back and the video returns to the first frame.
                    seekFrame(0);
                    break;
            }

        }
    };


    /**
     * *********************************************************************************************拖拽和音量改变监听　*****************
     */
    SeekBar.OnSeekBarChangeListener mVideoOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drag while playing pauses at the start and resumes on release. A drag while paused
            // plays during the drag and pauses again on release.
            updatePlayBtnBg();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            updatePlayBtnBg();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            // The seek bar is in seconds, since setDuration sets its max to the duration in
            // seconds. The fromUser check keeps updateCurrentPosition's setProgress from seeking
            // again.
            if (fromUser) {//如果是用户拖动的视频的时候才执行
                seekFrame(progress);
                seekAudio(progress);

            }
        }
    };

    SeekBar.OnSeekBarChangeListener mAudioOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (fromUser) {
                // Progress is a stream volume index between 0 and mMaxVolume. The setProgress
                // calls in changeVolume and toggleMute are not applied a second time.
                setStreamVolume(progress);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        df = new DecimalFormat("######0");
        setContentView(R.layout.activity_video);
        isPlaying.set(false);
        initView();
        initListener();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new instance is created on every resume, including after onStop.
        instance = init(inputurl, outputurl);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a pending duration update before playback is stopped.
        handler.removeMessages(UPDATE_SYSTEM_TIME);
        stop();
        // 声音已停，画面的刷新线程也随之结束；onResume 会重新 init，回来后点一下从头播放
        isPlaying.set(false);
        pauseFlag = 1;
        playFlag = true;
        btn_play.setVisibility(View.VISIBLE);
        Log.i("tag", "onStop");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mVideoview = (GLSurfaceView) findViewById(R.id.video_surface_view);
        // setRenderer must come before setRenderMode on a GLSurfaceView.
        mVideoview.setRenderer(renderer);
        // Frames are drawn only when requestRender is called, so the player thread sets the frame
        // pace.
        mVideoview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        width = Utils.getScreenWidth(this);
        height = Utils.getScreenHeight(this);
        Log.i("tag", "width:" + width);
        Log.i("tag", "height:" + height);
        sb_voice = (SeekBar) findViewById(R.id.sb_voice);
        sb_video = (SeekBar) findViewById(R.id.sb_video);
        tv_current_position = (TextView) findViewById(R.id.tv_current_position);
        tv_duration = (TextView) findViewById(R.id.tv_duration);
        btn_voice = (Button) findViewById(R.id.btn_voice);
        btn_play = (ImageView) findViewById(R.id.btn_play);
        ll_top_ctrl = (LinearLayout) findViewById(R.id.ll_top_ctrl);
        ll_bottom_ctrl = (LinearLayout) findViewById(R.id.ll_bottom_ctrl);
        mVideoview.setOnTouchListener(this);
        // initVolume must run before initData, because initData divides mMaxVolume by the screen
        // height.
        initVolume();
        initData();
        // playFlag starts false, so this first call only sets playFlag to true and shows the play
        // button. The first tap then starts playback with initplay.
        updatePlayBtnBg();
        mVideoview.requestFocus();
        initCtrlLayout();

    }

    private void initCtrlLayout() {
        ll_top_ctrl.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        float measuredHeight = ll_top_ctrl.getMeasuredHeight();
        // Starts the top panel shifted up by its own height, hidden. toggleCtrlLayout treats a
        // translation of 0 as shown.
        ViewHelper.setTranslationY(ll_top_ctrl, -measuredHeight);
    }

    private final GLSurfaceView.Renderer renderer = new GLSurfaceView.Renderer() {
        // Runs on the GL thread each time the player thread requests a render.
        public void onDrawFrame(GL10 gl) {
            if (isPlaying.get()) {
                // A false result from renders ends playback. It stops, posts the reset to the UI
                // thread, and sets the flags so the next tap calls initplay.
                if (!renders(instance, width, height)) {
                    isPlaying.set(false);
                    stop();
                    handler.sendEmptyMessage(UPDATE_PLAYER_VISIBLE);
                    pauseFlag = 1;
                    playFlag = true;
                }
                // The position is read and posted even on the frame that ended playback.
                double currentPosition = getTimeStamp();
                videoTimeStr = df.format(currentPosition);
                handler.sendEmptyMessage(UPDATE_CURRENT_POSITION);
            }
        }

        public void onSurfaceChanged(GL10 gl, int arg1, int arg2) {

        }

        public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
            // Runs on the GL thread. The duration is posted because the views can only be changed
            // on the UI thread.
            frameRate = initSurface(instance);
            handler.sendEmptyMessage(UPDATE_SYSTEM_TIME);
            Log.i("tag", "frameRate:" + frameRate);
        }
    };
    /**
     * For a duration of 125.4 s, the format gives "125", the seek bar max becomes 125 and the
     * label shows secToTime(125).
     */
    private void setDuration() {
        //获取视频的总时间
        timeDur = getTimeDuration();
        timeDurStr = df.format(timeDur);
        timeDurInt = Integer.parseInt(timeDurStr);
        //转换成时分秒形式
        timeDurMin = Utils.secToTime(timeDurInt);
        //设置文字
        tv_duration.setText(timeDurMin);
        sb_video.setMax(timeDurInt);
    }

    private void updatePlayBtnBg() {
        if (playFlag) {
            Log.i("tag", "pauseFlag:" + pauseFlag);
            playFlag = false;
            btn_play.setVisibility(View.GONE);
            // Set before the thread starts, so its loop does not exit at once.
            isPlaying.set(true);
            new Thread(player).start();
            try {
                if (pauseFlag == 1) {
                    initplay(inputurl);
                } else {
                    play();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            playFlag = true;
            Log.i("tag", "playFlag:" + playFlag);
            btn_play.setVisibility(View.VISIBLE);
            // pause() is called only while actually playing, and its result is kept so the next
            // start resumes with play().
            if (isPlaying.get()) {
                pauseFlag = pause();
            }
            isPlaying.set(false);

        }
    }

    /**
     * 切换播放控制面板
     */
    protected void toggleCtrlLayout() {
        float currentTranslationY = ViewHelper.getTranslationY(ll_top_ctrl);
        Log.i("tag", " translationY：" + currentTranslationY);

        // Hides the panel by moving it up by its own height. When it is shown, a hide is scheduled
        // 5 s later through HIDE_CTRL_LAYOUT, which calls this method again.
        if (currentTranslationY == 0.0f) {// 隐藏控制面板
            ViewPropertyAnimator.animate(ll_top_ctrl).translationY(
                    -ll_top_ctrl.getHeight());
        } else {// 显示控制面板
            ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);
            sendHideCtrlLayoutMessage();
        }
    }

    /**
     * 更新视频的播放进度
     */
    private void updateCurrentPosition() {
        // videoTimeStr is written on the GL thread just before UPDATE_CURRENT_POSITION is posted.
        int currentPosition = Integer.parseInt(videoTimeStr);
        //转换成时分秒形式
        String videoMin = Utils.secToTime(currentPosition);
        //设置文字
        tv_current_position.setText(videoMin);
        sb_video.setProgress(currentPosition);
    }

    private void toggleMute() {
        // Muting saves the current volume first, and unmuting restores that saved value to both
        // the stream and the seek bar.
        if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            currentVolume = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);
            setStreamVolume(0);
            sb_voice.setProgress(0);
        } else {
            setStreamVolume(currentVolume);
            sb_voice.setProgress(currentVolume);
        }
    }

    public void initListener() {
        mGestureDetector = new GestureDetector(this, new MyGestureListener());

        // 设置seekbar的监听器
        sb_voice.setOnSeekBarChangeListener(mAudioOnSeekBarChangeListener);
        sb_video.setOnSeekBarChangeListener(mVideoOnSeekBarChangeListener);

    }

    /**
     * 发送5秒后隐藏面板的延时消息
     */
    private void sendHideCtrlLayoutMessage() {
        // Earlier hide messages are removed first, so only one is ever pending and the 5 s count
        // restarts.
        removeHideCtrlLayoutMessage();
        handler.sendEmptyMessageDelayed(HIDE_CTRL_LAYOUT, 5000);
    }

    private void initData() {
        // 获取系统音量
        maxVlumeScreenHeightScale = mMaxVolume / (float) Utils.getScreenHeight(this);
        Log.i("tag", "最大音量值：" + mMaxVolume);
        Log.i("tag", "屏幕高度：" + Utils.getScreenHeight(this));
        Log.i("tag", "maxVlumeScreenHeightScale的值：" + maxVlumeScreenHeightScale);
        maxBrightnessScreenHeightScale = 0.3f / Utils.getScreenHeight(this);
        // This is negative while the window follows the system brightness. changeBrightness reads
        // the value again and handles that case.
        mBrightness = getWindow().getAttributes().screenBrightness;// 获取系统的亮度

    }

    /**
     * 初始化音量
     */
    private void initVolume() {
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMaxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        currentVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // 初始化seekbar
        sb_voice.setMax(mMaxVolume);
        sb_voice.setProgress(currentVolume);
    }

    private void removeHideCtrlLayoutMessage() {
        handler.removeMessages(HIDE_CTRL_LAYOUT);
    }

    /**
     * 设置系统音量
     *
     * @param index<p>  当前音量
     */
    private void setStreamVolume(int index) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);// 0为不显示系统的音量UI
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath <<p>将要判断是否存咋啊哟的文件路径
     * @return <p>true：代表文件存在
     */
    public boolean fileIsExists(String filePath) {
        // 根据一个路径得到File对象
        File file = new File(filePath);
        // 检查文件或者文件夹是否存在
        if (file.exists()) {
            Log.i("tag", "文件存在");
            return true;
        }
        Log.i("tag", "文件不存在");
        return false;
    }

    /**
     * 触摸屏幕的回调方法  --- 用户手指点击
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector sees every event first. The action cases below only log, and the
        // touch is always consumed.
        if (mGestureDetector.onTouchEvent(event)) {// 判断是否使用手指的手势
            return true;
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                Log.i("tag", "抬起");
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        return true;
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Set on each press from which half of the screen was touched. It decides whether a drag
         * changes brightness or volume.
         */
        private boolean isLeftDown;

        @Override
        // 双击
        public boolean onDoubleTap(MotionEvent e) {
            Log.i("tag", "双击");
            return true;
        }

        @Override
        // 滑动
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // This is the total distance from the press point, positive when the finger moves up.
            // Volume uses this total because changeVolume adds it to the volume captured in
            // onDown.
            float distanceYY = e1.getY() - e2.getY();
            if (isLeftDown) {
                // 改变亮度：亮度每次从窗口当前值算起，所以只加这次滑动的距离（向上为正）
                changeBrightness(distanceY);
                Log.i("tag", "手指滑动距离左边：" + distanceYY);
            } else {
                // 改变音量
                changeVolume(distanceYY);
                // A volume drag also shows the top panel and restarts its 5 s hide timer.
                ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);
                sendHideCtrlLayoutMessage();
                Log.i("tag", "手指滑动距离右边：" + distanceYY);
            }
            return true;

        }

        @Override
        // 按下
        public boolean onDown(MotionEvent e) {
            // Captures the starting volume for the drag that may follow.
            currentVolume = mAudioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC);// 获取当前音量
            isLeftDown = e.getX() < (Utils
                    .getScreenWidth(getApplicationContext()) / 2);
            return super.onDown(e);
        }

        @Override
        // 当单击确认
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Confirmed only after the double-tap timeout passes, so a double tap does not toggle
            // playback.
            updatePlayBtnBg();
            return true;
        }

    }

    /**
     * 改变亮度
     *
     * @param distanceYY <p> 手指滑动距离
     */
    protected void changeBrightness(float distanceYY) {
        mBrightness = getWindow().getAttributes().screenBrightness;// 获取系统的亮度
        if (mBrightness < 0) {
            // 窗口跟随系统亮度（-1）时，从系统设置的亮度开始调
            mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
        }
        // With a height of 1080, a 100-pixel upward step adds about 0.028 to the brightness.
        float moveBrightness = maxBrightnessScreenHeightScale * distanceYY;
        float targetBrightness = mBrightness + moveBrightness;

        // Brightness is held between 0 and 0.8.
        if (targetBrightness < 0) {
            targetBrightness = 0;

        } else if (targetBrightness > 0.8f) {
            targetBrightness = 0.8f;
        }
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = targetBrightness;
        getWindow().setAttributes(lpa);
    }

    /**
     * 改变音量
     *
     * @param distanceYY <p> 音量手指滑动距离
     */
    private void changeVolume(float distanceYY) {
        // The cast truncates toward zero. With a scale of 0.0139, a drag of 71 pixels gives 0
        // steps and 72 pixels gives 1.
        int moveVolume = (int) (maxVlumeScreenHeightScale * distanceYY);
        int targetVolume = currentVolume + moveVolume;
        Log.i("tag", "当前音量：" + currentVolume);
        Log.i("tag", "移动音量距离：" + moveVolume);
        Log.i("tag", "音量值" + targetVolume);
        // The result is clamped to the valid stream range from 0 to mMaxVolume.
        if (targetVolume > mMaxVolume) {
            targetVolume = mMaxVolume;
        } else if (targetVolume < 0) {
            targetVolume = 0;
        }

        setStreamVolume(targetVolume);
        sb_voice.setProgress(targetVolume);
    }


    @Override
    public void onClick(View v) {
        // The pending hide is cancelled before handling the click, then re-sent afterwards, so the
        // panel stays up for 5 s after any click.
        removeHideCtrlLayoutMessage();
        switch (v.getId()) {


            case R.id.btn_voice:
                toggleMute();
                break;

        }
        sendHideCtrlLayoutMessage();// 只要点击过操作面板,重新发送5秒延时隐藏的消息
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
