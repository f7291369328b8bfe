/*
 * Plays a file with MediaPlayer on a SurfaceView while the inherited native audio methods play
 * alongside, kept together by shared play, pause and seek actions. onCreate builds the views, the
 * player, the volume range and the gesture handling, and the superclass onStart sets inputurl
 * before surfaceCreated opens that path and prepares the player asynchronously. onPrepared
 * schedules a one-time duration read and a 100 ms position poll, both on the shared Handler. A
 * single tap toggles both players. A vertical drag changes window brightness on the left half of
 * the screen, and on the right half it changes music volume and shows the top bar, which hides
 * again after 5 s. onStop ends the poll and stops native audio, and onDestroy releases the player.
 */
package com.pelvevio.xiamen.dvr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 播放声音与视频同时播放
 * 
 */
public class AndroidVideoActivity extends AbstractPlayerActivity implements
		SurfaceHolder.Callback, View.OnTouchListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Message codes for the shared Handler; each one it handles selects a branch in handleMessage.
	 */
	private static final int UPDATE_CURRENT_POSITION = 1;
	private static final int HIDE_CTRL_LAYOUT = 2;
	protected static final int UPDATE_PLAYER_VISIBLE = 3;
	private static final int UPDATE_SYSTEM_TIME = 0;
	private SurfaceView mVideoview;
	private Button btn_voice;
	private ImageView btn_play;
	private SeekBar sb_voice;
	private SeekBar sb_video;

	// 对视频播放控制
	private MediaPlayer player;
	private AudioManager mAudioManager;
	// 系统最大音量
	private int mMaxVolume;
	// 当前音量
	private int currentVolume;

	/**
	 * Duration in whole seconds. timeDurStr and timeDurInt are the same value as text and as an
	 * int, and the int sets the video seek bar's max.
	 */
	private double timeDur;
	private DecimalFormat df;
	private String timeDurStr;
	private int timeDurInt;

	private String timeDurMin;
	private TextView tv_current_position;
	private TextView tv_duration;
	private LinearLayout ll_top_ctrl;
	private LinearLayout ll_bottom_ctrl;

	private long videoDuration;

	private double videoTime;
	private GestureDetector mGestureDetector;
	
	/**
	 * Scale factors per pixel of screen height, set in initData, so a drag over the full height
	 * changes volume by mMaxVolume steps and brightness by 0.3.
	 */
	private float maxVlumeScreenHeightScale;
	private float maxBrightnessScreenHeightScale;
	private int height;
	private int width;
	private float mBrightness;
	private final AtomicBoolean isPlaying = new AtomicBoolean();
	private Display currDisplay;
	/**
	 * Stays true until the first native initplay succeeds, and onCompletion sets it again, so the
	 * next tap starts native audio from initplay instead of play().
	 */
	private boolean playFlag = true;
	SurfaceHolder holder;
	
	/**
	 * Read and written only on the main thread, by onStart, onStop and the poll.
	 */
	Boolean keepPolling = true;

	/**
	 * Created while the activity is constructed on the main thread, so every message and posted
	 * Runnable runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_SYSTEM_TIME:
				setDuration();
				break;
			case HIDE_CTRL_LAYOUT:
				toggleCtrlLayout();
				break;
			case UPDATE_PLAYER_VISIBLE:
				btn_play.setVisibility(View.VISIBLE);
				stop();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * getDuration() is divided by 1000 as an int before it widens to double, so fractions are
	 * dropped: 125,400 ms becomes 125.0, then "125", then 125, and the seek bar then counts
	 * seconds.
	 */
	private void setDuration() {
		// 获得媒体文件的总时间

		timeDur = player.getDuration() / 1000;
		// The pattern "######0" prints no fraction digits, so the result always parses as an int.
		timeDurStr = df.format(timeDur);
		timeDurInt = Integer.parseInt(timeDurStr);
		timeDurMin = Utils.secToTime(timeDurInt);
		tv_duration.setText(timeDurMin);
		sb_video.setMax(timeDurInt);
	}

	// 更新当前时间
	private Runnable UpdateSongTime = new Runnable() {
		public void run() {
			updateCurrentPosition();
			// The poll reposts itself every 100 ms until onStop clears keepPolling.
			if (keepPolling) {
				handler.postDelayed(this, 100);
			}
		}
	};

	private void updateCurrentPosition() {
		if (player != null) {
			// Truncates to whole seconds, the unit of sb_video: 65,900 ms gives 65.
			int currentPosition = player.getCurrentPosition() / 1000;
			String videoMin = Utils.secToTime(currentPosition);
			tv_current_position.setText(videoMin);
			// This is a programmatic change, so the listener gets fromUser false and does not
			// seek.
			sb_video.setProgress(currentPosition);
		}
	}

	/**
	 * A translation of 0 means the bar is fully shown, so it is moved up by its own height. Any
	 * other value shows it and schedules the hide 5 s later.
	 */
	protected void toggleCtrlLayout() {
		float translationY = ViewHelper.getTranslationY(ll_top_ctrl);
		Log.i("tag", " translationY\ufffd\ufffd" + translationY);
		if (translationY == 0) {
			ViewPropertyAnimator.animate(ll_top_ctrl).translationY(
					-ll_top_ctrl.getHeight());
		} else {
			ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);
			sendHideCtrlLayoutMessage();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_decode);
		df = new DecimalFormat("######0");
		initView();
		initListener();
	}

	private void removeHideCtrlLayoutMessage() {
		handler.removeMessages(HIDE_CTRL_LAYOUT);
	}

	/**
	 * Removing any pending message first keeps at most one hide queued, so each gesture restarts
	 * the 5 s count.
	 */
	private void sendHideCtrlLayoutMessage() {
		removeHideCtrlLayoutMessage();

		handler.sendEmptyMessageDelayed(HIDE_CTRL_LAYOUT, 5000);
	}

	protected void changeBrightness(float distanceYY) {
		// screenBrightness is negative while the window follows the system setting. In that case
		// the change starts from the system brightness.
		mBrightness = getWindow().getAttributes().screenBrightness;
		if (mBrightness < 0) {
			// The system setting, which defaults to 255 here, is mapped onto the window's 0 to 1
			// range by dividing by 255.
			mBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
		}
		// On a 1920 px screen, a step of 64 px up adds 64 × 0.3 / 1920 = 0.01.
		float moveBrightness = distanceYY * maxBrightnessScreenHeightScale;
		float result = mBrightness + moveBrightness;
		// The result is kept between 0 and 0.8, so dragging cannot go above 80 % brightness.
		if (result < 0) {
			result = 0;
		} else if (result > 0.8f) {
			result = 0.8f;
		}
		WindowManager.LayoutParams lpa = getWindow().getAttributes();
		lpa.screenBrightness = result;
		getWindow().setAttributes(lpa);
	}

	private void setStreamVolume(int index) {
		// 设置当前设备的音量
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
	}

	/**
	 * distanceYY is the total distance since the drag began, and it is added to the volume
	 * captured in onDown, so the volume follows the finger rather than adding up steps. With a max
	 * of 15 on a 1920 px screen the scale is 0.0078125, so 640 px up gives 5, moving 7 to 12. The
	 * cast truncates toward zero.
	 */
	private void changeVolume(float distanceYY) {
		// 每次滑动的比例*当前为止应该滑动的总的高度
		int moveVolume = (int) (maxVlumeScreenHeightScale * distanceYY);
		int result = currentVolume + moveVolume;
		Log.i("tag", "\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + currentVolume);
		Log.i("tag", "\ufffd\u01b6\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ub8fa" + moveVolume);
		Log.i("tag", "\ufffd\ufffd\ufffd\ufffd\u05b5" + result);
		if (result > mMaxVolume) {
			result = mMaxVolume;
		} else if (result < 0) {
			result = 0;
		}
		setStreamVolume(result);
		// The bar's progress is set in code, so its listener sees fromUser false and does not set
		// the volume twice.
		sb_voice.setProgress(result);
	}

	private void initListener() {
		// The detector only receives events that onTouch passes to it.
		mGestureDetector = new GestureDetector(this, new MyGestureListener());
		sb_voice.setOnSeekBarChangeListener(mAudioOnSeekBarChangeListener);
		sb_video.setOnSeekBarChangeListener(mVideoOnSeekBarChangeListener);
	}

	private void initView() {
		mVideoview = (SurfaceView) findViewById(R.id.decode_surface_view);
	holder = mVideoview.getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		width = Utils.getScreenWidth(this);
		height = Utils.getScreenHeight(this);

		sb_voice = (SeekBar) findViewById(R.id.sb_voice);
		sb_video = (SeekBar) findViewById(R.id.sb_video);
		tv_current_position = (TextView) findViewById(R.id.tv_current_position);
		tv_duration = (TextView) findViewById(R.id.tv_duration);

		btn_voice = (Button) findViewById(R.id.btn_voice);
		btn_play = (ImageView) findViewById(R.id.btn_play);

		// 控制布局
		ll_top_ctrl = (LinearLayout) findViewById(R.id.ll_top_ctrl);
		ll_bottom_ctrl = (LinearLayout) findViewById(R.id.ll_bottom_ctrl);

		mVideoview.setOnTouchListener(this);

		// initVolume must come before initData, which divides mMaxVolume, and after the seek bars
		// are found, because it sets sb_voice.
		initVideo();
		initVolume();
		initData();
		btn_play.setVisibility(View.VISIBLE);
		mVideoview.requestFocus();
		// initCtrlLayout measures the bar because it has no laid-out height yet in onCreate.
		initCtrlLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Back from onStop: the position polling starts again.
		if (!keepPolling) {
			keepPolling = true;
			handler.removeCallbacks(UpdateSongTime);
			handler.postDelayed(UpdateSongTime, 100);
		}
	}

	private void initVideo() {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnPreparedListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnVideoSizeChangedListener(this);
		Log.v("Begin:::", "surfaceDestroyed called");
	}

	private void initCtrlLayout() {
		// measure(0, 0) passes UNSPECIFIED specs, so the bar reports its natural height, which is
		// then used to move it off the top.
		ll_top_ctrl.measure(0, 0);
		float translationY = ll_top_ctrl.getMeasuredHeight();
		ViewHelper.setTranslationY(ll_top_ctrl, -translationY);
	}

	private void updatePlayBtnBg() {
		// A paused or stopped MediaPlayer starts together with native audio, and a playing one
		// pauses together with it. playFlag is cleared only when initplay does not throw, so a
		// failed start is tried again on the next tap.
		if (!player.isPlaying()) {
			player.start();
			if (playFlag) {
				try {
					initplay(inputurl);
					playFlag = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				play();
			}
			btn_play.setVisibility(View.GONE);
		} else {
			pause();
			player.pause();
			btn_play.setVisibility(View.VISIBLE);
		}
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * Set in onDown for each gesture, so a whole drag stays on one side even if the finger
		 * crosses the middle.
		 */
		private boolean isLeftDown;

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// e1 is the down event, so this value is positive when the finger has moved up.
			float distanceYY = e1.getY() - e2.getY();
			if (isLeftDown) {
				// Brightness starts from the window's current value each time, so it gets only this
				// step's distance (also positive upward).
				changeBrightness(distanceY);
			} else {
				changeVolume(distanceYY);
				ViewPropertyAnimator.animate(ll_top_ctrl).translationY(0);// 在5s以内让控制面板立即显示出来
				sendHideCtrlLayoutMessage();// 5秒之后隐藏
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Captures the volume at the start of the gesture as the base that changeVolume adds
			// to.
			currentVolume = mAudioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			isLeftDown = e.getX() < Utils
					.getScreenWidth(getApplicationContext()) / 2;
			return super.onDown(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Because a double-tap listener is attached and onDoubleTap consumes the event, this
			// fires only once the double-tap timeout passes, so double taps never toggle playback.
			updatePlayBtnBg();
			return true;
		}
	}

	private void initData() {

		maxVlumeScreenHeightScale = (float) mMaxVolume
				/ Utils.getScreenHeight(this);
		Log.i("tag", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05b5\ufffd\ufffd" + mMaxVolume);
		Log.i("tag", "\ufffd\ufffd\u013b\ufffd\u07f6\u0223\ufffd" + Utils.getScreenHeight(this));
		Log.i("tag", "maxVlumeScreenHeightScale\ufffd\ufffd\u05b5\ufffd\ufffd" + maxVlumeScreenHeightScale);
		maxBrightnessScreenHeightScale = 0.3f / Utils.getScreenHeight(this);
		mBrightness = getWindow().getAttributes().screenBrightness;
	}

	private void initVolume() {
		// sb_voice counts in the same volume steps as STREAM_MUSIC, so progress values pass
		// straight to setStreamVolume.
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 获取最大值
		mMaxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 获得当前音量
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// SeekBar最大值设置好系统音量最大
		sb_voice.setMax(mMaxVolume);
		// SeekBar默认值为当前音量
		sb_voice.setProgress(currentVolume);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
		try {
			Log.i("Next:::", "inputurl===" + inputurl);
			// inputurl is used as given here, without the external storage prefix that the
			// superclass task adds.
			File file = new File(inputurl);
			FileInputStream fis = new FileInputStream(file);
			try {
				player.setDataSource(fis.getFD());
			} finally {
				// MediaPlayer keeps its own copy of the descriptor.
				fis.close();
			}
			// Prepared only once, after the source is set: a surface created again after returning
			// from the background keeps the prepared player.
			player.prepareAsync();
			
			Log.v("Next:::", "surfaceDestroyed called");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		currDisplay = getWindowManager().getDefaultDisplay();
		// onPrepared fires when preparation completes, and playback waits for a tap.
		player.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Clearing keepPolling ends the UpdateSongTime loop after its next run.
		keepPolling = false;
		// stop() is the inherited native method, so only the native audio is stopped here.
		stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// super.onDestroy has already called native close(). A null player makes
		// updateCurrentPosition do nothing if a poll is still queued.
		player.release();
		player = null;
		handler.removeCallbacks(UpdateSongTime);
		handler.removeMessages(UPDATE_SYSTEM_TIME);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// 如果手势处理器没有处理，我们自己来处理
		if (!mGestureDetector.onTouchEvent(event)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_UP:

				break;
			case MotionEvent.ACTION_DOWN:
				break;
			}
		}
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration is read 1 s after preparation, and the position poll starts after 100 ms.
		handler.sendEmptyMessageDelayed(UPDATE_SYSTEM_TIME, 1000);
		handler.postDelayed(UpdateSongTime, 100);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int whatError, int extra) {
		Log.v("Play Error:::", "onError called");
		switch (whatError) {
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			Log.v("Play Error:::", "MEDIA_ERROR_SERVER_DIED");
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			Log.v("Play Error:::", "MEDIA_ERROR_UNKNOWN");
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer call onCompletion after an error.
		return false;
	}

	/**
	 * Start and stop of tracking each toggle playback, so a drag pauses at touch and resumes at
	 * release. Progress is in seconds, so 42 calls seekAudio(42) and seekTo(42000).
	 */
	SeekBar.OnSeekBarChangeListener mVideoOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			updatePlayBtnBg();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			updatePlayBtnBg();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				seekAudio(progress);
				player.seekTo(progress * 1000);
			}
		}

	};
	/**
	 * Progress is a volume step in the range 0 to mMaxVolume set by initVolume.
	 */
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
				setStreamVolume(progress);
			}
		}
	};

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v("Play Over:::", "onComletion called" + player);
		// Stops native audio and sets playFlag, so the next tap starts it again through initplay.
		stop();
		btn_play.setVisibility(View.VISIBLE);
		playFlag = true;
	}
}
