/*
 * Shows a camera's live stream on a SurfaceView. A display thread takes JPEG frames from
 * gVideoBuffer under vLock, decodes them (rotated 90 degrees in landscape), scales them into a
 * centered rectangle and overlays a blinking status icon with the current date and time. An audio
 * thread writes PCM items from gAudioBuffer to an AudioTrack. setSource creates both buffers, the
 * track and both threads; surfaceDestroyed stops both threads and then releases the track. With
 * g_TimeStampSerialize set, the threads share bNeedCache, mVideoTimeOffset and the last shown
 * video stamp, so video is paced by its frame stamps and audio stays close to it.
 */
package com.eltavo.stkcamviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.fragment.RecordFragment;
import com.pelvevio.xiamen.dvr.utils.LogUtils;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Render loop started by startPlayback and ended by clearing mRun; it draws only while
	 * surfaceDone is true and posts each locked canvas in its finally block.
	 */
	public class VideoViewThread extends Thread {

		/**
		 * Rotation applied to each decoded frame in landscape mode; startPlayback passes a 90
		 * degree rotation.
		 */
		private Matrix matrix;

		public VideoViewThread(SurfaceHolder holder, Options contextOpts, Matrix mat) {

			mSurfaceHolder = holder;
			this.matrix = mat;
			this.optslocal = contextOpts;

		}

		/**
		 * Fits the bitmap's aspect ratio into the panel and centers it; landscape leaves 200 px of
		 * the panel unused in each direction. Example, portrait panel 1080x1920 with a 640x360
		 * bitmap: aspect 1.78, w 1080, h 607 (fits), so the rect is 0,657 to 1080,1263.
		 */
		private Rect destRect(int bmw, int bmh) {
			float bmasp = (float) bmw / (float) bmh;
			Rect rec = null;
			if (curScreenMode == LANDSCAPE_MODE) {// 横屏
				int w = panelWidth - 200;
				int h = (int) ((panelWidth - 200) / bmasp);
				if (h > panelHeight - 200) {
					h = panelHeight - 200;
					w = (int) ((panelHeight - 200) * bmasp);
				}
				rec = new Rect(panelWidth / 2 - w / 2, panelHeight / 2 - h / 2, panelWidth / 2 + w / 2, panelHeight / 2
						+ h / 2);
			} else {
				int w = panelWidth;
				int h = (int) (panelWidth / bmasp);
				if (h > panelHeight) {
					h = panelHeight;
					w = (int) (panelHeight * bmasp);
				}
				rec = new Rect(panelWidth / 2 - w / 2, panelHeight / 2 - h / 2, panelWidth / 2 + w / 2, panelHeight / 2
						+ h / 2);
			}

			return rec;
		}

		/**
		 * Source window of the bitmap for zoom: the bitmap size divided by scaleFrameDisplay,
		 * starting at scaleLeft/scaleTop and pulled back inside the right and bottom edges.
		 * Example: width 640, zoom 2 gives width 320; a scaleLeft of 400 is clamped to 320. The
		 * clamp writes back to the fields.
		 */
		private Rect srcRect(int bmw, int bmh) {

			float scaleWidth = (float) bmw / scaleFrameDisplay;
			float scaleHeight = (float) bmh / scaleFrameDisplay;

			if (scaleLeft + scaleWidth > bmw) {
				scaleLeft = bmw - scaleWidth;
			}
			if (scaleTop + scaleHeight > bmh) {
				scaleTop = bmh - scaleHeight;
			}

			return new Rect((int) (scaleLeft), (int) (scaleTop), (int) (scaleLeft + scaleWidth),
					(int) (scaleTop + scaleHeight));

		}

		/**
		 * Called from surfaceChanged; the new size takes effect only when destRect is next called,
		 * which happens when the frame size changes.
		 */
		public void setSurfaceSize(int width, int height) {
			// synchronized to make sure these all change atomically
			synchronized (mSurfaceHolder) {
				panelWidth = width;
				panelHeight = height;
			}
		}

		/**
		 * Only MJPG items are decoded; anything else, or any decode exception, returns null so
		 * the caller falls back to the last frame.
		 */
		public Bitmap DecodeToBmp(MediaBuffer.MediaItem mi) {

			Bitmap bm2 = null;

			try {

				if (mi.mMediaType == MediaBuffer.MEDIA_TYPE_MJPG) {
					if (curScreenMode == LANDSCAPE_MODE) {
						// The copy through the matrix swaps width and height, e.g. 640x360 becomes
						// 360x640.
						Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(mi.mBuffer), null, optslocal);
						bm2 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

					} else {
						bm2 = BitmapFactory.decodeStream(new ByteArrayInputStream(mi.mBuffer), null, optslocal);

					}

				}

			} catch (Exception e1) {
				e1.printStackTrace();
				bm2 = null;
			}

			return bm2;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {

			// Resets the pacing anchor and link state so a restarted thread buffers again from
			// scratch.
			mVideoTimeStampCache = 0;
			mVideoTimeOffset = 0;
			m_linkerror = 0;
			Bitmap bmBuffer = null;
			Rect frameActualRect = new Rect(0, 0, 0, 0);
			Rect frameSrcRect = new Rect(0, 0, 0, 0);
			Canvas c = null;
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setDither(true);
			p.setFilterBitmap(true);

			// Counts decoded frames for the frame-rate statistic.
			int viewFrameCount = 0;
			long temTimeBegin = System.currentTimeMillis();

			// Start and latest time of the current run of loops without a new frame.
			long errorFrameTimeStart = 0;
			long errorFrameTimeEnd = 0;
			bNeedCache = true;

			while (mRun) {
				Date begin = new Date();

				if (surfaceDone) {
					try {

						MediaBuffer.MediaItem mi = null;
						synchronized (vLock) {
							mi = gVideoBuffer.GetItem();

							// Without time stamps each fetched item is removed at once, so one
							// frame is shown per loop, about 30 per second.
							if (!g_TimeStampSerialize) { // normal logic
								gVideoBuffer.RemoveItem();

							} else { // time stamp logic
								if (mi != null) {

									// Items stamped 0 carry no timing and are shown immediately.
									if (mi.mTimeStamp == 0) {
										gVideoBuffer.RemoveItem();
									} else if (bNeedCache) {
										if (gVideoBuffer.GetSize() > VideoBufferCacheDepth[VideoBufferIndex]) {
											bNeedCache = false;
										}
										mi = null;

									} else if (mVideoTimeOffset != 0) {
										long PlayTimeStamp = System.currentTimeMillis() - mVideoTimeOffset;
										long FrameTimeStamp = mi.mTimeStamp - mVideoTimeStampCache;
										if (PlayTimeStamp > FrameTimeStamp) {
											gVideoBuffer.RemoveItem();
										} else {
											mi = null;
										}
									} else {
										// The first frame after caching is shown at once and
										// becomes the anchor, pairing its stamp with the current
										// wall time.
										gVideoBuffer.RemoveItem();
										mVideoTimeOffset = System.currentTimeMillis();
										mVideoTimeStampCache = mi.mTimeStamp;
									}

								} else {
									// An empty buffer drops the anchor and returns to caching, so
									// playback buffers again after a stall.
									mVideoTimeOffset = 0;
									bNeedCache = true;
								}
							}
						}

						if (mi == null) {
							if (errorFrameTimeStart == 0) {
								errorFrameTimeStart = System.currentTimeMillis();
							} else {
								errorFrameTimeEnd = System.currentTimeMillis();
							}
						} else {
							errorFrameTimeStart = 0;
							errorFrameTimeEnd = 0;
							m_linkerror = 0;
							RecordFragment.g_noFrameCount_global = System.currentTimeMillis();
						}

						// Start is set on the first miss and end on later ones, so only more than
						// 5 s of misses sets the link error; a new frame clears both times and the
						// error.
						if ((errorFrameTimeEnd - errorFrameTimeStart) > 1000 * 5) {
							m_linkerror = 1;
						}

						if (mi != null) {

							try {
								// Read by the audio thread to keep audio within MAX_AV_DISTANCE of
								// the shown picture.
								m_curVideoTimeStamp = mi.mTimeStamp;

								Bitmap bm = DecodeToBmp(mi);

								// A frame that fails to decode is replaced by the last good one,
								// so the picture freezes instead of going blank.
								if (bm != null) {
									bmBuffer = bm;
									viewFrameCount++;
								} else {
									bm = bmBuffer;

								}

								// The rectangles are recomputed only when both width and height
								// differ from the previous frame; setTempClear sets the previous
								// size to -1 to force this.
								if ((bm.getWidth() != preBmpWidth) && (bm.getHeight() != preBmpHeight)

								) {

									LogUtils.e("VideoView:", "preBmpWidth==" + preBmpWidth + "   bm.getWidth()=="
											+ bm.getWidth() + "  preBmpHeight==" + preBmpHeight + "     bm.getHeight()=="
											+ bm.getHeight());
									frameActualRect = destRect(bm.getWidth(), // 映射关系
											bm.getHeight());
									frameSrcRect = srcRect(bm.getWidth(), // 映射关系
											bm.getHeight());
								}

								preBmpWidth = bm.getWidth();
								preBmpHeight = bm.getHeight();

								// The canvas stays locked through the overlay drawing below and is
								// posted in the finally block.
								c = mSurfaceHolder.lockCanvas();
								// Logs once until setTempClear resets preLog.
								if (curLog != preLog) {
									LogUtils.e("VideoView:", "------------------------获取画笔1111111111=="
											+ System.currentTimeMillis());
									preLog = curLog;
								}
								c.drawColor(Color.BLACK);
								// Kept so the overlay is placed against the drawn picture.
								visualRect = frameActualRect;
								c.drawBitmap(bm, frameSrcRect, frameActualRect, p);

							} catch (Exception e) {
								e.printStackTrace();
							}

						} else if (bmBuffer != null) {

							c = mSurfaceHolder.lockCanvas();

							if (curLog != preLog) {

								LogUtils.e("VideoView:", "------------------------获取画笔2222222=="
										+ System.currentTimeMillis());

								preLog = curLog;
							}

							if ((bmBuffer.getWidth() != preBmpWidth) && (bmBuffer.getHeight() != preBmpHeight)) {
								LogUtils.e("VideoView:",
										"preBmpWidth==" + preBmpWidth + "   bmBuffer.getWidth()==" + bmBuffer.getWidth()

												+ "  preBmpHeight==" + preBmpHeight + "     bmBuffer.getHeight()=="
												+ bmBuffer.getHeight());
								frameActualRect = destRect(bmBuffer.getWidth(), // 映射关系
										bmBuffer.getHeight());
								frameSrcRect = srcRect(bmBuffer.getWidth(), // 映射关系
										bmBuffer.getHeight());

							}

							preBmpWidth = bmBuffer.getWidth();
							preBmpHeight = bmBuffer.getHeight();

							visualRect = frameActualRect;

							c.drawColor(Color.BLACK);

							c.drawBitmap(bmBuffer, frameSrcRect, frameActualRect, p);

						} else {
							// Reached before any frame has decoded; no frame is drawn in this
							// loop.
							LogUtils.e("VideoView:","bmBuffer != null && c != null");
						}

						try {

							// 0 means no icon; the overlay, clock text included, is drawn only
							// when some icon is chosen.
							int sIcoId = 0;
							final int iconMargin = 20;

							// Icon priority: link error first, then recording, then a bad card, then
							// SD card states 3 and 4.
							if (m_linkerror == 1) {
								if (curScreenMode == LANDSCAPE_MODE) {
									sIcoId = R.drawable.no_wifi_tip;
								} else {
									sIcoId = R.drawable.no_wifi_tip_vertical;
								}
							} else if ((JudgeRecording() & 1) > 0) {
								if (curScreenMode == LANDSCAPE_MODE) {
									sIcoId = R.drawable.rec;
								} else {
									sIcoId = R.drawable.rec_vertical;
								}

							} else if ((JudgeRecording() & 4) > 0) {
								sIcoId = R.drawable.localrec;

							} else {
								// States 3 and 4 are tested in turn and m_badCard is tested last,
								// so it replaces either.
								if (m_recstate == 3) {
									if (curScreenMode == LANDSCAPE_MODE) {
										sIcoId = R.drawable.nosd;
									} else {
										sIcoId = R.drawable.nosd_vertical;
									}

								}
								if (m_recstate == 4) {

									if (curScreenMode == LANDSCAPE_MODE) {
										sIcoId = R.drawable.cardfull;
									} else {
										sIcoId = R.drawable.cardfull_vertical;
									}

								}
								if (m_badCard) {
									sIcoId = R.drawable.carderror_vertical;
								}
				
							}

							if (sIcoId != 0) {

								// Fetched from resources on each loop that shows an icon.
								Bitmap icon = ((BitmapDrawable) getResources().getDrawable(sIcoId)).getBitmap();

								if (curScreenMode == LANDSCAPE_MODE) {

									if (visualRect != null && c != null) {
										// The icon sits one icon width plus the margin in from the
										// picture's left edge and the margin above its bottom.
										int temX = visualRect.left + iconMargin + icon.getWidth();
										int temY = visualRect.bottom - iconMargin - icon.getHeight();
										Rect destRect = new Rect(temX, temY, icon.getWidth() + temX,
												icon.getHeight() + temY);
										// Drawn only in the second half of each wall-clock second,
										// so the icon blinks once per second.
										if (System.currentTimeMillis() % 1000 > 500) {
											if (c != null)
												c.drawBitmap(icon, null, // 原始大小
														destRect, p);
										}

										SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss ");

										Date curDate = new Date(System.currentTimeMillis());
										String str = formatter.format(curDate);
										p.setColor(Color.WHITE);
										p.setTextSize(20);

										// The time text runs along a vertical 200 px path ending
										// at the icon's top, 20 px right of the icon's left edge,
										// to read along the rotated picture.
										temX += 20;
										temY -= 200;

										Path path = new Path();
										path.moveTo(temX, temY);
										path.lineTo(temX, temY + 200);

										c.drawTextOnPath(str, path, 0, 0, p);

									}

								} else { // 竖屏

									if (visualRect != null && c != null) {
										// Portrait puts the icon in the picture's bottom-right
										// corner, the margin in from the right and bottom edges.
										int temX = visualRect.right - iconMargin - icon.getWidth();
										int temY = visualRect.bottom - iconMargin - icon.getHeight();
										Rect destRect = new Rect(temX, temY, icon.getWidth() + temX,
												icon.getHeight() + temY);
										if (System.currentTimeMillis() % 1000 > 500) {
											if (c != null)
												c.drawBitmap(icon, null, // 原始大小
														destRect, p);
										}

										SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss ");

										Date curDate = new Date(System.currentTimeMillis());
										String str = formatter.format(curDate);

										p.setColor(Color.WHITE);
										p.setTextSize(20);

										// The text runs horizontally from 200 px left of the icon
										// to the picture's right edge, 50 px below the icon's top.
										temX -= 200;
										temY += 50;

										Path path = new Path();
										path.moveTo(temX, temY);

										path.lineTo(visualRect.right, temY);

										c.drawTextOnPath(str, path, 0, 0, p);

									}

								}
							}

						} catch (Exception e) {
							e.printStackTrace();
						}

						long temTimeCurrent = System.currentTimeMillis();

						// Every DecodeStatisticInterval seconds the decoded count becomes a rate,
						// e.g. 125 frames over 5 s gives 25.0.
						if (temTimeCurrent - temTimeBegin > 1000 * DecodeStatisticInterval) {
							temTimeBegin = temTimeCurrent;
							gDecodeFrameRate = (float) viewFrameCount / (float) DecodeStatisticInterval;
							LogUtils.e("VideoView:","Dec Framerate = " + gDecodeFrameRate);
							viewFrameCount = 0;
						}

						// Pads each loop to about 33 ms, roughly 30 loops per second; a loop that
						// already took 40 ms sleeps 0.
						Thread.sleep(Math.max(0, 33 - (new Date().getTime() - begin.getTime())));

					} catch (Exception e) {
						e.printStackTrace();
						LogUtils.e("VideoView:","错误== = " + e);
					} finally {
						
						// Posting here also covers loops where drawing threw after the canvas was
						// locked.
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
					}

				}

			}

		}

		private SurfaceHolder mSurfaceHolder;

		private Options optslocal;

	}

	/**
	 * Audio consumer started by startAudioThread and ended by mAudioThreadExitFlag; it starts the
	 * track on entry and stops it on exit.
	 */
	public class PlayAudioThread extends Thread {

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			// Wall time of the last loop that found audio queued.
			long noAudioTickCount = 0;
			mAudioTrack.play();
			// Zero buffer for silence mode, grown to the longest item length seen.
			int MaxZeroBufferLen = 1024;
			byte[] bufzero = new byte[MaxZeroBufferLen];

			while (!mAudioThreadExitFlag) {
				try {
					synchronized (aLock) {

						if (gAudioBuffer.GetSize() > 0) {
							noAudioTickCount = System.currentTimeMillis();

							// In serialized mode audio waits while video is still caching, so both
							// start together.
							if (g_TimeStampSerialize && bNeedCache) {
								Thread.sleep(5);
								continue;
							}

							// Audio is kept within MAX_AV_DISTANCE ms of the last shown video stamp: with
							// video at 10000, audio stamped 10250 waits, and audio stamped 9700 is
							// dropped.
							if (gAudioBuffer.GetItemTs() - m_curVideoTimeStamp > MAX_AV_DISTANCE) {
								Thread.sleep(5);
								continue;
							} else if (m_curVideoTimeStamp - gAudioBuffer.GetItemTs() > MAX_AV_DISTANCE) {
								gAudioBuffer.RemoveItem();
								Thread.sleep(5);
								continue;
							}

							// In MODE_STREAM a write blocks until the track accepts the data,
							// which paces this loop to the sample rate.
							if (audioMode == 1) {// play mode
								mAudioTrack.write(gAudioBuffer.GetItem().mBuffer, 0, gAudioBuffer.GetItemLength());
							} else {// silence mode
								// Silence mode still writes as many zero bytes as the item holds,
								// so items are consumed at playback speed and the sync checks keep
								// working.
								if (gAudioBuffer.GetItemLength() > MaxZeroBufferLen) {
									bufzero = new byte[gAudioBuffer.GetItemLength()];
									MaxZeroBufferLen = gAudioBuffer.GetItemLength();
								}
								mAudioTrack.write(bufzero, 0, gAudioBuffer.GetItemLength());

							}

							gAudioBuffer.RemoveItem();

						} else {

							// Running dry within 2 s of the last audio item drops the video anchor
							// and restarts caching, so video buffers again together with audio.
							if (System.currentTimeMillis() - noAudioTickCount < 2000) {
								mVideoTimeOffset = 0;
								bNeedCache = true;
							}
						}
					}

				} catch (Exception e) {
					// Dropping the head item stops one failing item from being retried on every
					// loop.
					gAudioBuffer.RemoveItem();

					e.printStackTrace();
				}
			}
			mAudioTrack.stop();
		}
	}

	/**
	 * Values for setScreenMode; landscape rotates frames and reserves margin in destRect.
	 */
	public static final int VERTICAL_MODE = 2;
	public static final int LANDSCAPE_MODE = 1;

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_MIDDLE = 2;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;

	// maximum allowed distance between audio and video time stamps
	private static final int MAX_AV_DISTANCE = 200;

	public MediaBuffer gAudioBuffer;
	private int displayMode;
	private SurfaceHolder gHolder;
	public MediaBuffer gVideoBuffer;
	private Context gContext;
	private final String TAG = "VideoView:";

	public final Object vLock = new Object();

	public final Object aLock = new Object();

	/**
	 * Turns on stamp-paced video and caching; static, so it applies to every VideoView.
	 */
	public static boolean g_TimeStampSerialize = false;
	/**
	 * Stamp and wall time of the pacing anchor; an offset of 0 means no anchor yet.
	 */
	public long mVideoTimeStampCache = 0;
	public long mVideoTimeOffset = 0;
	private long m_curVideoTimeStamp = 0;
	/**
	 * Index into VideoBufferCacheDepth and VideoBufferMax; the default 8 selects the last entries.
	 */
	public static int VideoBufferIndex = 8;

	public static int[] VideoBufferMax = { 8 * 8, 7 * 8, 6 * 8, 5 * 8, 4 * 8, 3 * 8, 2 * 8, 1 * 8, 2 };
	// use frame count
	public static int[] VideoBufferCacheDepth = { 50 + 8, 40 + 10, 30 + 11, 20 + 13, 10 + 15, 2 + 15, 10, 3, 1 };

	/**
	 * True while video waits for its buffer to fill; the audio thread reads it to hold audio back
	 * and sets it again when audio runs dry.
	 */
	public static boolean bNeedCache = true;

	private AudioTrack mAudioTrack;
	private AudioParam mAudioParam;

	public int frameWidth = 480;
	public int frameHeight = 264;
	public int panelWidth;
	public int panelHeight;
	public Rect visualRect;
	/**
	 * Zoom factor read by srcRect: the source window is the bitmap size divided by it, so 2 shows
	 * a quarter of the frame area.
	 */
	public float scaleFrameDisplay = 1;
	/**
	 * Top-left of the zoom window in bitmap pixels.
	 */
	public float scaleLeft = 0;
	public float scaleTop = 0;
	/**
	 * Keeps the display loop running; cleared by stopPlayback before joining.
	 */
	private volatile boolean mRun = false;
	/**
	 * Set by the surface callbacks; the display loop draws only while it is true.
	 */
	public boolean surfaceDone = false;
	/**
	 * 1 after more than 5 s without a new frame; selects the no-link icon.
	 */
	public int m_linkerror = 0;
	private VideoViewThread displayThread = null;
	private PlayAudioThread mPlayAudioThread = null;
	private volatile boolean mAudioThreadExitFlag = false;

	public float gDecodeFrameRate = 0f;
	public static final int DecodeStatisticInterval = 5;

	private int curScreenMode = VERTICAL_MODE;

	/**
	 * Size of the previous frame; -1 forces the rectangles to be recomputed.
	 */
	private int preBmpWidth = -1;
	private int preBmpHeight = -1;

	private int preLog = -1;
	private int curLog = 1;
	
	private int m_recstate;// 记录录像的状态
	private boolean m_badCard;
	private int mJudgeRecording;// 记录是否展示录像图标

	private int audioMode = 0; // 播放模式：0为无声，1为有声

	public void setDisplayMode(int disMode) {
		displayMode = disMode;
	}

	public void setScreenMode(int screenMode) {
		curScreenMode = screenMode;
	}

	public void setJudgeRecording(int judgeRecording) {
		mJudgeRecording = judgeRecording;
	}

	/**
	 * The panel size read here is 0 before layout; surfaceCreated reads it again.
	 */
	private void init(Context context) {
		gHolder = getHolder();
		gContext = context;

		gHolder.addCallback(this);
		setFocusable(true);
		displayMode = SIZE_MIDDLE;

		panelWidth = getWidth();
		panelHeight = getHeight();

	}

	public VideoView(Context context) {
		super(context);

		init(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogUtils.e("VideoView:","surfaceCreated");
		surfaceDone = true;
		panelWidth = getWidth();
		panelHeight = getHeight();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		LogUtils.e("VideoView:","surfaceChanged");
		if (displayThread != null)
			displayThread.setSurfaceSize(w, h);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogUtils.e("VideoView:","surfaceDestroyed");
		surfaceDone = false;
		// The audio thread is joined before the track is released, so it is no longer writing when
		// release runs.
		stopPlayback();
		stopAudioThread();
		releaseAudioTrack();
	}

	/**
	 * startPlayback
	 */
	public void startPlayback() {

		LogUtils.e("VideoView:","startPlayback---------开始显示图像，启动图像显示线程");

		// A call while the thread exists starts nothing and only logs its id.
		if (displayThread == null) {
			mRun = true;
			Options optslocal = new Options();
			// Full-resolution decoding without density scaling, so bitmap sizes match the JPEG.
			optslocal.inSampleSize = 1;
			optslocal.inScaled = false;

			final Matrix matrix = new Matrix();
			matrix.reset();
			matrix.setRotate(90);
			LogUtils.e("VideoView:","startPlayback--创建前程");
			displayThread = new VideoViewThread(gHolder, optslocal, matrix);
			displayThread.setPriority(9);
			displayThread.start();

		}
		LogUtils.e("VideoView:","开始显示图像，启动图像显示线程==" + displayThread.getId());
	}

	/**
	 * stopPlayback
	 */
	public void stopPlayback() {
		// Clearing mRun lets the loop finish its current pass; the join is retried after
		// interrupts until the thread ends.
		mRun = false;

		boolean retry = true;
		while (retry) {
			try {
				if (displayThread != null)
					displayThread.join();
				retry = false;
			} catch (InterruptedException e) {
				// we will try it again and again...
				e.printStackTrace();
			}
		}
		displayThread = null;
	}

	public void setTempClear() {
		// Forces the next frame to recompute its rectangles and lets the canvas log line print
		// again.
		preBmpWidth = preBmpHeight = -1;
		preLog = -1;
		curLog = 1;

	}

	
	
	public void setRecstate(int recstate) {
		m_recstate = recstate;
	}

	/**
	 * The camera reported a bad SD card (custom command A7) or a good one again; while bad, the
	 * card-error icon is drawn unless a link error or recording icon is.
	 */
	public void badCardStatus(boolean isBad) {
		m_badCard = isBad;
	}

	/**
	 * 判断是否开启视频录制，这所有的视频.
	 */
	public int JudgeRecording() {

		// Each test compares the single m_recstate, so at most one flag is set: 1 for states 1, 2
		// and 6, 4 for 5, 8 for 3, 0x10 for 4, and 0 otherwise.
		int mJudgeRecordingflag = 0;

		if (m_recstate == 1
				|| m_recstate == 2 // 行车记录
		        || m_recstate == 6) {

			mJudgeRecordingflag |= 1;// 行车记录
		}
		
		if (m_recstate == 5) {
			mJudgeRecordingflag |= 4;// 重力感应记录
		}

		if (m_recstate == 3) {
			mJudgeRecordingflag |= 8;// 需要修改SD卡
		}

		if (m_recstate == 4) {
			mJudgeRecordingflag |= 0x10;// 存储卡满
		}

		return mJudgeRecordingflag;
	}

	public void setAudioMode(int mode) {
		this.audioMode = mode;
	}
	
	

	/**
	 * @brief Setup Audio/Video source
	 */
	public void setSource() {
		
		LogUtils.e("VideoView:", "setSource--mRun==" + mRun);
		
		// Runs only while the display thread is stopped; each call replaces the buffers with new
		// ones.
		if (!mRun) {

			gAudioBuffer = new MediaBuffer();
			gVideoBuffer = new MediaBuffer();

			mAudioParam = getAudioParam();
			try {
				// A failed track creation is logged and video still starts.
				createAudioTrack();
			} catch (Exception e) {
				e.printStackTrace();
			}

			startPlayback();
			// Without a track (its creation failed) the audio thread would throw on play.
			if (mAudioTrack != null)
				startAudioThread();
		}
	}

	public AudioParam getAudioParam() {
		AudioParam audioParam = new AudioParam();

		// Sample rate from RecordFragment.g_AudioSampleRate, mono, 16-bit PCM.
		audioParam.mFrequency = RecordFragment.g_AudioSampleRate;
		audioParam.mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
		return audioParam;
	}

	/**
	 * @brief create audio track
	 */
	private void createAudioTrack() throws Exception {
		// Uses the minimum buffer size for these parameters; bad parameters make the AudioTrack
		// constructor throw, which setSource catches.
		final int minSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel,
				mAudioParam.mSampBit);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency, mAudioParam.mChannel,
				mAudioParam.mSampBit, minSize, AudioTrack.MODE_STREAM);
	}

	/**
	 * @brief start audio play thread
	 */
	private void startAudioThread() {

		// Only one audio thread at a time; the exit flag is cleared before start so the new loop
		// runs.
		if (mPlayAudioThread == null) {
			mAudioThreadExitFlag = false;
			mPlayAudioThread = new PlayAudioThread();
			mPlayAudioThread.setPriority(Thread.NORM_PRIORITY);
			mPlayAudioThread.start();
		}
	}

	

	/**
	 * @brief stop audio play thread
	 */
	public void stopAudioThread() {
		if (mPlayAudioThread != null) {
			// The loop checks the flag once per pass; join is retried after interrupts until the
			// thread ends.
			mAudioThreadExitFlag = true;

			boolean retry = true;
			while (retry) {
				try {
					mPlayAudioThread.join();
					retry = false;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mPlayAudioThread = null;
		}
	}

	/**
	 * @brief release audio track
	 */
	private void releaseAudioTrack() {
		// Stops and releases the track; null lets the next setSource create a new one.
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}

	}

}
