/*
 * Plays a local video file by feeding samples from a MediaExtractor into a MediaCodec decoder that
 * renders to a SurfaceView, on a background PlayerThread, while the UI thread runs the controls.
 * The thread posts handler messages to show the total duration and the current position, and to
 * reset the play button when the stream ends. The UI thread hands seeks to it through isSeek,
 * seekTime and seekMode, and pauses or resumes it through setSuspend. Taps toggle play and pause,
 * vertical scrolls on the left half change window brightness, and scrolls on the right half change
 * music volume. Codec and extractor are released once per run through stopDecode, either by the
 * thread when its loop ends or by onStop when no thread is alive.
 */
package com.pelvevio.xiamen.dvr;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uses inputurl, initplay, play, pause, stop, seekAudio and getAudioTime from
 * AbstractPlayerActivity; initView registers this object as the surface callback and as the touch
 * listener.
 */
public class DecodeActivity extends AbstractPlayerActivity implements SurfaceHolder.Callback, View.OnTouchListener {
    SurfaceHolder holder;
    private MediaCodec decoder;
    private MediaExtractor extractor;
    /**
     * Guards stopDecode so the codec and extractor are released once per PlayerThread run; run
     * sets it true and stopDecode clears it.
     */
    private boolean needsRelease = true;
    private DecimalFormat df;
    private PlayerThread mPlayer = null;
    private final AtomicBoolean isPlaying = new AtomicBoolean();
    private SurfaceView mVideoview;
    /**
     * Inverted sense: true means paused or stopped, so the next updatePlayBtnBg call starts or
     * resumes playback, and false means playing. The first call, from initView, flips it from
     * false to true, so the activity opens paused with the play button visible.
     */
    private boolean playFlag = false;
    /**
     * Track duration in microseconds, taken from the selected video track's format on the player
     * thread before it posts UPDATE_SYSTEM_TIME.
     */
    private long videoDuration;
    private LinearLayout ll_bottom_ctrl;
    private SeekBar sb_voice;
    private SeekBar sb_video;
    private TextView tv_duration;
    private TextView tv_current_position;
    private Button btn_voice;
    private double timeDur;
    private String timeDurStr;
    private int timeDurInt;
    /**
     * Presentation time of the latest decoded frame in milliseconds, written by the player thread
     * and read on the UI thread for the position display and for choosing the seek mode.
     */
    private double videoTime;
    private String timeDurMin;
    private static final int UPDATE_SYSTEM_TIME = 0;
    private static final int UPDATE_CURRENT_POSITION = 1;
    private static final int HIDE_CTRL_LAYOUT = 2;
    protected static final int UPDATE_PLAYER_VISIBLE = 3;
    private GestureDetector mGestureDetector;
    private int currentVolume;
    private int mMaxVolume;
    private AudioManager mAudioManager;
    private float maxVlumeScreenHeightScale;
    private float mBrightness;
    private float maxBrightnessScreenHeightScale;
    private int width;
    private int height;
    private LinearLayout ll_top_ctrl;
    private ImageView btn_play;
    private boolean isExit = false;
    private long delayTime;
    /**
     * Cross-thread flag: set by the seek bar on the UI thread, then read and cleared by the player
     * thread before it feeds the next sample.
     */
    private volatile boolean isSeek = false;
    private long seekTime;
    private int seekMode;
    
    private void setDuration() {
    	// Integer division drops the fraction before the value becomes a double: 95,500,000
    	// microseconds gives 95, which df formats as "95" and which parses back to 95, so the
    	// bar's last step is second 95.
    	timeDur=videoDuration/1000000l;
    	timeDurStr = df.format(timeDur);
    	timeDurInt = Integer.parseInt(timeDurStr);
    	timeDurMin = Utils.secToTime(timeDurInt);
    	tv_duration.setText(timeDurMin);
    	sb_video.setMax(timeDurInt);// seekBar的刻度最大值为总时间的秒数
	}

	private void updateCurrentPosition(){
    	// The cast truncates, so 12,345.6 ms shows as second 12 and moves the seek bar, whose
    	// scale is whole seconds, to 12.
    	int currentPosition = (int)(videoTime / 1000);//毫秒转换成秒
    	String videoMin = Utils.secToTime(currentPosition);
    	tv_current_position.setText(videoMin);
    	sb_video.setProgress(currentPosition);
    }

	// 上控制栏在显示与隐藏之间切换
	protected void toggleCtrlLayout() {
		float translationY = ViewHelper.getTranslationY(ll_top_ctrl);
		Log.i("tag"," translationY："+translationY);
		// A translation of exactly 0 means the bar is on screen, so it slides up by its own
		// laid-out height. Any other value slides it back and schedules the auto-hide, whose
		// message calls this method again and takes the hide branch.
		if (translationY == 0) {
			ViewPropertyAnimator.animate(ll_top_ctrl).translationY(-ll_top_ctrl.getHeight());
		} else {
			ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);
			sendHideCtrlLayoutMessage();
		}
	}

    /**
     * Runs on the thread that created the activity, so the player thread's messages update the
     * views here instead of touching them directly.
     */
    private Handler handler = new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case UPDATE_SYSTEM_TIME:
				setDuration();
				break;
			case UPDATE_CURRENT_POSITION:
				updateCurrentPosition();
				break;
			case HIDE_CTRL_LAYOUT:
				toggleCtrlLayout();
				break;
			case UPDATE_PLAYER_VISIBLE:
				// Clearing mPlayer makes the next play tap build a fresh PlayerThread instead of
				// resuming the finished one.
				mPlayer = null;
                btn_play.setVisibility(View.VISIBLE);
				stop();
				break;
			default:
				break;
			}
    	};
    };

    private void initVideoDecode(){
    	
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decode);
        // The pattern prints no decimals, so setDuration can parse its output as an int.
        df = new DecimalFormat("######0"); //对获取到的总时间进行取整
        initView();
        initListener();
        initVideoDecode();
    }
    
   
    private void removeHideCtrlLayoutMessage() {
		handler.removeMessages(HIDE_CTRL_LAYOUT);
	}
    
    private void sendHideCtrlLayoutMessage() {
		removeHideCtrlLayoutMessage();
		// Removing any pending message first restarts the 5-second countdown on each call. Stacked
		// messages would hide the bar and then toggle it back on.
		handler.sendEmptyMessageDelayed(HIDE_CTRL_LAYOUT, 5000);
	}
    
    //改变屏幕亮度
    protected void changeBrightness(float distanceYY) {
    	// Brightness is re-read on every scroll, unlike volume, so each scroll adds only its own
    	// step. A window value of -1 means "follow system"; the change then starts from the system
    	// brightness.
    	mBrightness = getWindow().getAttributes().screenBrightness;
    	if (mBrightness < 0) {
    		mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
    	}
    	// The scale is 0.3 divided by the screen height, so a swipe the full height of the screen
    	// moves brightness by 0.3; on a 1920-pixel screen a 64-pixel step adds 0.01. The sum is
    	// then clamped to the range 0 to 0.8.
    	float moveBrightness = distanceYY * maxBrightnessScreenHeightScale;
    	float result = mBrightness + moveBrightness;
    	if(result < 0){
    		result = 0;
    	}else if (result > 0.8f) {
    		result = 0.8f;
    	}
        WindowManager.LayoutParams lpa = getWindow().getAttributes();
        lpa.screenBrightness = result;
        getWindow().setAttributes(lpa);
	}
    
    private void setStreamVolume(int index){
    	mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }
    /**
     * 改变音量大小
     * @param distanceYY
     */
    private void changeVolume(float distanceYY) {
    	// distanceYY is the total distance since the finger went down, and currentVolume was read
    	// in onDown, so the result is measured from that start, not summed per event. With a
    	// maximum of 15 on a 1920-pixel screen, a 640-pixel upward drag gives 5, so a start of 7
    	// becomes 12; the cast truncates toward zero, so drags under 128 pixels change nothing.
    	int moveVolume = (int)(maxVlumeScreenHeightScale * distanceYY);
    	int result = currentVolume + moveVolume;
    	Log.i("tag","当前音量："+currentVolume);
    	Log.i("tag","移动音量距离："+moveVolume);
    	Log.i("tag","音量值"+result);
    	if(result > mMaxVolume){//计算出音量值，与最大值比较，不能超过最大值，不能低于0 
    		result = mMaxVolume;
    	}else if (result < 0) {
    		result = 0;
    	}
    	setStreamVolume(result);//设置当前的音量值
    	sb_voice.setProgress(result);//设置SeekBar 达到随着音量增大而增加进度  
    }
    
	private void initListener() {
		// The detector turns the surface's raw touch events, forwarded by onTouch, into the down,
		// scroll and tap callbacks of MyGestureListener.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		sb_voice.setOnSeekBarChangeListener(mAudioOnSeekBarChangeListener);//音量控制的监听
		sb_video.setOnSeekBarChangeListener(mVideoOnSeekBarChangeListener);//视频时间控制的监听
	}
	
	private void initView() {
        mVideoview = (SurfaceView)findViewById(R.id.decode_surface_view);
        mVideoview.getHolder().addCallback(this);
		width = Utils.getScreenWidth(this);//获得当前手机的宽度 ; 
		height = Utils.getScreenHeight(this);//获得当前手机的高度 ; 
		sb_voice= (SeekBar)findViewById(R.id.sb_voice);	  
		sb_video = (SeekBar)findViewById(R.id.sb_video); 
		
		tv_current_position = (TextView)findViewById(R.id.tv_current_position); // 当前视频播放时间
		tv_duration = (TextView)findViewById(R.id.tv_duration);
		btn_voice = (Button)findViewById(R.id.btn_voice);
		btn_play = (ImageView)findViewById(R.id.btn_play);
		
		ll_top_ctrl = (LinearLayout)findViewById(R.id.ll_top_ctrl);		
		ll_bottom_ctrl = (LinearLayout)findViewById(R.id.ll_bottom_ctrl);
		
		mVideoview.setOnTouchListener(this); //绑定手势滑动事件
		initVolume();
		initData();
		// Called before any player exists; with playFlag still false it only sets the paused state
		// and shows the play button.
		updatePlayBtnBg();
		mVideoview.requestFocus();// 视频获取焦点
		initCtrlLayout();
	}
	
	private void initCtrlLayout() {
//	   getHeight():获得的是当前View的高度,必须要等到Layout后调用才有效.,measure():对View进行测量，可以不调用，如果调用夺取到的是测量的高度。
       ll_top_ctrl.measure(0, 0);//对ll_top_ctrl进行宽高测量 
       // measure(0, 0) passes UNSPECIFIED specs, which gives a height before the first layout
       // pass, when getHeight would still return 0.
       float translationY = ll_top_ctrl.getMeasuredHeight();//获取移出屏幕外的高度
       ViewHelper.setTranslationY(ll_top_ctrl, -translationY);//设置在ll_top_ctrl在Y轴上移出屏幕外
	}
	
	private void updatePlayBtnBg() {
		// Toggles between playing and paused. When the thread is missing or has ended, after end
		// of stream or an interrupt, a new one starts on the current surface; otherwise the
		// suspended thread is woken and play() is called.
		if(playFlag){
			playFlag = false;
            if (mPlayer == null || !mPlayer.isAlive()) {  
                // holder is set only in surfaceChanged. A thread ended by onPause is replaced, and
                // the new one queues and renders again.
                isExit = false;
                mPlayer = new PlayerThread(holder.getSurface());  
                mPlayer.start();  
            }else{  
            	Log.i("tag", "活跃");
                mPlayer.setSuspend(false);  
                play();
            }  

          btn_play.setVisibility(View.GONE);
		}else{
			// Pausing suspends the thread, which then blocks in control.wait() at the top of its
			// next loop pass.
			playFlag = true;
			Log.i("tag","playFlag:"+playFlag);
			btn_play.setVisibility(View.VISIBLE);
			if (mPlayer != null) {  
				mPlayer.setSuspend(true);
				pause();
			}  
			isPlaying.set(false);
		}
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		maxVlumeScreenHeightScale = (float)mMaxVolume/Utils.getScreenHeight(this);
		Log.i("tag","最大音量值："+mMaxVolume);
		Log.i("tag","屏幕高度："+Utils.getScreenHeight(this));
		Log.i("tag","maxVlumeScreenHeightScale的值："+maxVlumeScreenHeightScale);
		maxBrightnessScreenHeightScale = 0.3f/Utils.getScreenHeight(this);
		mBrightness = getWindow().getAttributes().screenBrightness;
	}
	
	/**
	 * 初始化音量数据
	 */
	private void initVolume() {
		mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获取手机音量最大值
		currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		sb_voice.setMax(mMaxVolume);//设置进度条的最大值为系统最大音量值
		sb_voice.setProgress(currentVolume);//初始化进度条的当前位置 
	}
	

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	// The holder kept here supplies the output surface that updatePlayBtnBg passes to each new
    	// PlayerThread.
    	this.holder = holder;
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(mPlayer!=null){
        	Log.i("tag","surfaceDestroyed");
            // The interrupt ends the decode loop whether the thread is waiting, sleeping or
            // decoding, and the thread then releases the codec while its surface is going away.
            mPlayer.interrupt();
        }

    }
    /**
     * Being synchronized and guarded by needsRelease, the player thread's call at loop end and
     * onStop's call cannot both release the same codec and extractor.
     */
    private synchronized void stopDecode(){
    	if(needsRelease){
    		// 解码器可能尚未创建（未开始播放或找不到视频轨道）
    		if (decoder != null) {
    			decoder.stop();
    			decoder.release();
    		}
    		if (extractor != null) {
    			extractor.release();
    		}
    		needsRelease = false;
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.i("tag","onPause");
    	// isExit stops a running thread from queueing further input and from rendering output
    	// until its loop ends.
    	isExit = true;
        stop();
        if(mPlayer!=null){
            // Suspending and then interrupting ends the loop in both cases: mid-pass, the next
            // loop check sees the interrupt; already waiting, wait throws and the catch breaks
            // out.
            mPlayer.setSuspend(true);
            mPlayer.interrupt();
        }
    }
    @Override
    protected void onStop() {
    	super.onStop();
    	// A player thread still running releases the codec itself when its loop ends.
    	if (mPlayer == null || !mPlayer.isAlive()) {
    		stopDecode();
    	}
    }
	public boolean onTouch(View v, MotionEvent event) {
		// Every event goes to the gesture detector first, and the ACTION_UP branch runs only for
		// events it does not consume. Returning true keeps this view receiving the rest of each
		// gesture, which the detector needs in order to report scrolls and taps.
		if(!mGestureDetector.onTouchEvent(event))
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
	    case MotionEvent.ACTION_UP:
	    	Log.i("tag","抬起");
	    	break;  
		}
		return true;
	}
	
	/**
	 * 自定义手势监听器
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
		// 判断手指在左侧滑动还是右侧
		private boolean isLeftDown;
		/**
		 * 按下
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// Snapshot of the volume at touch down; changeVolume adds the whole drag distance to
			// it.
			currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Fixes the control for the whole gesture: the left half of the screen width drives
			// brightness and the right half drives volume.
			isLeftDown = e.getX() < Utils.getScreenWidth(getApplicationContext())/2;
			return super.onDown(e);
		}
		/**
		 * 滑动
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
				// e1 is the down event, so this is the distance moved up since the finger went
				// down; distanceY, used for brightness, is only the step since the previous scroll
				// event.
				float distanceYY = e1.getY() - e2.getY();
				if(isLeftDown){
					// 亮度每次从当前值算起，只加这次滑动的距离（向上为正）
					changeBrightness(distanceY);
					Log.i("tag","手指滑动距离左边："+distanceYY);
				}else{//点在右边改变音量
					changeVolume(distanceYY);
					ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);// 上控制栏滑出来到屏幕中间
					sendHideCtrlLayoutMessage();
					Log.i("tag","手指滑动距离右边："+distanceYY);
				}
			return true;
		}
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Only a confirmed single tap, not the first tap of a double tap, toggles play and
			// pause.
			updatePlayBtnBg();
			return true;
		}
		/**
		 * 双击
		 */
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("tag","双击");
			
			return true;
		}
	}
	SeekBar.OnSeekBarChangeListener mVideoOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		// Start and stop of a drag each toggle playback, so playback that was running pauses while
		// the thumb moves and resumes on release.
		public void onStopTrackingTouch(SeekBar seekBar) {
			updatePlayBtnBg();
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
            updatePlayBtnBg();
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
            	// progress is in seconds and seekTo takes microseconds, so 30 becomes 30000000.
            	// videoTime is in milliseconds, so it is scaled by 1000 before comparing. Seeking
            	// forward snaps to the previous sync frame; seeking backward snaps to the next
            	// one.
            	// The player thread, which owns the extractor, seeks when it sees isSeek.
            	seekTime = (long)progress*1000000;
            	if (seekTime > (videoTime*1000)) {
            		Log.i("tag","seekTime："+seekTime);
            		Log.i("tag","videoTime1："+videoTime);
        		    seekMode = MediaExtractor.SEEK_TO_PREVIOUS_SYNC;	
				}else{
					Log.i("tag","seekTime："+seekTime);
					Log.i("tag","videoTime："+videoTime);
					seekMode = MediaExtractor.SEEK_TO_NEXT_SYNC;
				}
        		// The flag is written after seekTime and seekMode, so the player thread, which
        		// reads the volatile flag first, also sees both values. seekAudio gets the same
        		// position in seconds.
        		isSeek = true;
        		seekAudio(progress);
            }
		}
	};
	
	SeekBar.OnSeekBarChangeListener mAudioOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		
		public void onStopTrackingTouch(SeekBar seekBar) {
            
		}
		
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser){
            	// initVolume set the bar's range to the stream maximum, so progress is used
            	// directly as a volume index.
            	setStreamVolume(progress);
            	
            }
		}
	};
	
    private class PlayerThread extends Thread {
        private Surface surface;  
        /**
         * Monitor for pausing: the run loop waits on it while suspend is true, and
         * setSuspend(false) notifies it.
         */
        private String control = "";  
        private boolean suspend = false;  
        public PlayerThread(Surface surface){
            this.surface = surface;
        }
        public void setSuspend(boolean suspend) {  
            this.suspend = suspend;  
            if(!suspend){  
                // Wakes the loop blocked in control.wait(). The flag is cleared before the
                // notify, so a loop that has not reached its wait yet does not wait.
                synchronized (control) {  
                    control.notifyAll();  
                }  
            }  
        }
        
        @Override
        public void run() {
            // Each run creates its own extractor and re-arms needsRelease, so a thread started
            // after an earlier release can release again.
            needsRelease = true;
			extractor = new MediaExtractor();
			try {
				extractor.setDataSource(inputurl);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Only the first track whose MIME type starts with video/ is selected and decoded;
			// configuring the decoder with the surface sends rendered output buffers straight to
			// the screen.
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {
					extractor.selectTrack(i);
					// KEY_DURATION is in microseconds; the handler turns it into the seek bar's
					// range on the UI thread.
					videoDuration=format.getLong(MediaFormat.KEY_DURATION);
					handler.sendEmptyMessage(UPDATE_SYSTEM_TIME);//更新总时间
					try {
						decoder = MediaCodec.createDecoderByType(mime);
					} catch (IOException e) {
						e.printStackTrace();
					}
			        decoder.configure(format, surface, null, 0);
					break;
				}
			}
			// When no video track was found, the file goes to another app through a view intent
			// and the thread ends without reaching stopDecode; onStop then releases the extractor,
			// because the thread is no longer alive.
			if (decoder == null) {
				// 找不到视频轨道时交给系统播放器打开
				Intent intent = new Intent();  
				Uri uri = Uri.parse("file://" + inputurl);
				intent.setAction("android.intent.action.VIEW");
				Log.v("URI:::::::::", uri.toString());
				intent.setDataAndType(uri, "video/mp4");  
				startActivity(intent);
				Log.e("DecodeActivity", "Can't find video info!");
			}else {
			decoder.start();
			
			try {
				initplay(inputurl);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// The buffer arrays are fetched after start, and an output index is only valid in the
			// current output array.
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean isEOS = false;
			// Each pass waits while suspended, applies any pending seek, feeds at most one sample
			// and takes at most one output buffer, each codec wait capped at 10000 microseconds.
			// Thread.interrupted() clears the flag as it checks it.
			while (!Thread.interrupted()) {
				synchronized (control) {  
                    if (suspend) {  
                        try {  
                            control.wait();  
                        } catch (InterruptedException e) {  
                            e.printStackTrace();  
                            // 暂停中被打断（onPause、surface 销毁）：结束循环并释放解码器
                            break;
                        }  
                    }  
                } 
				// The seek runs here because this thread owns the extractor; the next
				// readSampleData reads from the new position.
				if (isSeek) {
					isSeek = false;
					extractor.seekTo(seekTime, seekMode);
				}
				if (!isEOS) {
					int inIndex = decoder.dequeueInputBuffer(10000);
					if (inIndex >= 0) {
						ByteBuffer buffer = inputBuffers[inIndex];
						
						// A negative size means the extractor has no samples left: an empty buffer
						// carrying the end-of-stream flag is queued once, and isEOS stops further
						// input while output is still drained.
						int sampleSize = extractor.readSampleData(buffer, 0);
						if (sampleSize < 0) {
							Log.d("DecodeActivity", "InputBuffer BUFFER_FLAG_END_OF_STREAM");   
		                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		                    isEOS = true;
		                } else {
		                	// After onPause sets isExit, each sample is still read and advanced
		                	// past but is not queued.
		                	if (!isExit) {
								decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
							}
		                    extractor.advance();
		                }
					}
				}
				int outIndex = decoder.dequeueOutputBuffer(info, 10000);
				switch (outIndex) {
//                  重新配置输出缓冲区
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    Log.d("DecodeActivity", "INFO_OUTPUT_BUFFERS_CHANGED");
                    // After this signal the old array is stale, so later indices are looked up in
                    // the refreshed one.
                    outputBuffers = decoder.getOutputBuffers();
                    break;
//                  新输出格式，格式有关的格式变化触发该状态变化
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                	Log.d("DecodeActivity", "New format " + decoder.getOutputFormat());
                    
                    break;
//                  解码已超时，可以通过增加超时的值去改变
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                	Log.d("DecodeActivity", "dequeueOutputBuffer timed out!");
                    break;
                default:
                    ByteBuffer buffer = outputBuffers[outIndex];
                    // audioTime is the parent's audio clock times 1000, and the difference from
                    // videoTime is taken with no further scaling.
                    double audioTime = getAudioTime()*1000;
                    videoTime = (double)info.presentationTimeUs/(1000.0);
                    handler.sendEmptyMessage(UPDATE_CURRENT_POSITION);
                    // When video runs ahead of audio, the thread sleeps a fixed 30 ms once,
                    // whatever the gap, then renders. With video at 5,200 and audio at 5,150 the
                    // delay is 50, so it waits 30 and shows the frame; a zero or negative gap
                    // renders at once.
                    delayTime = (long) (videoTime-audioTime);
					if (delayTime>0) {
						try {
							Thread.sleep(30);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// This break leaves only the switch; the interrupt is set again so the
							// loop ends and stopDecode releases the codec with this frame.
							Thread.currentThread().interrupt();
							break;
						}
					}
//                decoder.releaseOutputBuffer(index, render)方法中的 render 用于说明解码器的输出缓冲区数据是否用于显示。
//                第一个参数表示输出缓冲器索引，
//                第二个参数表示解码器的输出缓冲区数据是否用于显示。true表示将解码的数据显示在Surface,
//                false表示不显示Surface，不显示及不渲染(这个只有在configure里面绑定了Surface才有效果)  
					if (outIndex >= 0 && !isExit) {
						decoder.releaseOutputBuffer(outIndex, true);
					}
                   
                    
                    break;
                }
				// All decoded frames have been rendered, we can stop playing now
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					// Together with UPDATE_PLAYER_VISIBLE, this makes the next tap start a new
					// thread from the beginning, after this loop exits and releases the codec.
					playFlag = true;
					handler.sendEmptyMessage(UPDATE_PLAYER_VISIBLE);//播放结束，显示播放按钮并停止
					Log.d("DecodeActivity", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
					break;
				}
			}
			// Reached on every way out of the loop: end of stream, an interrupt seen by the loop
			// check, or an interrupt while suspended.
			stopDecode();
		}
		}
    }
}
