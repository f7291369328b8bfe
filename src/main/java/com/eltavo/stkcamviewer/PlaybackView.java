/*
 * Renders video playback onto a SurfaceView. A background thread takes MJPEG items from a shared
 * MediaBuffer, paces them by their time stamps, decodes each one to a Bitmap and draws it scaled
 * into the panel. When nothing new is due, it redraws the last frame or the paused frame instead.
 * The surface callbacks gate drawing through surfaceDone and record the panel size, while
 * startPlayback, stopPlayback and setSource create and join the single drawing thread through the
 * volatile mRun flag. The thread reads seek, pause and visibility state from spParent and reports
 * shown time stamps and seek completion through mHandler, so both must be assigned before playback
 * starts.
 */
package com.eltavo.stkcamviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;

import java.io.ByteArrayInputStream;
import java.util.Date;

public class PlaybackView extends SurfaceView implements SurfaceHolder.Callback 
{
    /**
     * Display modes chosen by destRect. init selects SIZE_FULLSCREEN, and any value other than
     * these three makes destRect return null.
     */
    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 8;
    
    /**
     * The two arrays are paired by VideoBufferIndex. The run loop waits until the buffer holds
     * more than VideoBufferCacheDepth[VideoBufferIndex] items before it starts pacing; with index
     * 8 that means more than 1 item.
     */
    public static int VideoBufferMax[] = {64,56,48,40,32,24,16,8,2};
    public static int VideoBufferCacheDepth[] = {58,50,41,33,25,17,10,3,1};
    public static int VideoBufferIndex = 8;
    
    /**
     * Static, so it is shared by every view. True means the thread is still filling the buffer
     * before pacing frames; it is reset when a thread starts and whenever the buffer runs empty in
     * serialized mode.
     */
    public static boolean bNeedCache = true;
    
    /**
     * Divisor that turns the frame count of one statistics window into frames per second. The
     * window closes once more than 5000 ms have passed.
     */
    public static final int DecodeStatisticInterval = 5;
    
    private final String TAG = "PlaybackView:";
    
    private  SurfaceHolder gHolder;
    private  Context  gContext;
    
    public PlaybackActivity spParent;
    /**
     * vLock is held around every GetItem and RemoveItem call the draw loop makes on gVideoBuffer.
     */
    public Object vLock = new Object();
    public Object aLock = new Object();
    
    public Handler mHandler;
    /**
     * mVideoTimeStampCache is the time stamp of the first paced frame, and mVideoTimeOffset is the
     * wall-clock millisecond at which it was shown. Together they map later time stamps onto real
     * time; an offset of 0 means no anchor has been set yet.
     */
    public long mVideoTimeStampCache = 0;
    public long mAudioTimeStampCache = 0;
    public long mVideoPlayStamp = 0;
    public long mVideoTimeOffset = 0;
    private long m_curVideoTimeStamp = 0;
    
    /**
     * When false, every item that passes the start window is removed and shown at once, with no
     * caching and no time-stamp pacing.
     */
    public static boolean g_TimeStampSerialize = false;
    
    public MediaBuffer gVideoBuffer;
    public MediaBuffer gAudioBuffer;
     
    private int displayMode;
    
    public int panelWidth;
    public int panelHeight;
    public Rect visualRect;
    /**
     * Zoom factor and top-left corner of the visible source window used by srcRect. A factor of 1
     * shows the whole frame.
     */
    public float scaleFrameDisplay = 1.0f;
    public float scaleLeft = 0.0f;
    public float scaleTop = 0.0f;
    
    
    public int nDecodeJpgCount = 0;
  
     
    /**
     * volatile so that stopPlayback, called on another thread, ends the draw loop, which checks
     * the flag once per pass.
     */
    private volatile boolean mRun = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed. The draw loop skips every pass while
     * it is false.
     */
    public  boolean     surfaceDone = false;
    /**
     * Becomes 1 after more than 5000 ms with no displayable item, and is cleared to 0 by the next
     * item.
     */
    public  int         m_linkerror=0;
    
    private VideoViewThread displayThread = null;
    
    
    /**
     * Frames decoded per second over the last statistics window. For example, 100 successful
     * decodes in a window give 100/5 = 20.
     */
    public float gDecodeFrameRate = 0;
     
    
    public class VideoViewThread extends Thread 
    {
            private SurfaceHolder mSurfaceHolder;
            private BitmapFactory.Options optslocal;
           
            public VideoViewThread(SurfaceHolder surfaceHolder, BitmapFactory.Options optionsin ) 
            {
                    mSurfaceHolder = surfaceHolder;
                    optslocal = optionsin;
            }
            
            /**
             * Crops the bitmap to the zoomed window. At scale 2 on a 640x480 frame the window is
             * 320x240, and a scaleLeft of 400 is pulled back to 320 so the window ends at the
             * right edge. The clamp writes back into the shared scaleLeft and scaleTop fields.
             */
            private Rect srcRect(int w, int h) 
            {
                float displayX = w / scaleFrameDisplay;
                float displayY = h / scaleFrameDisplay;
                
                if(scaleLeft+displayX > w)
                    scaleLeft = w - displayX;
                
                if(scaleTop+displayY > h)
                    scaleTop = h - displayY;
                
                return new Rect((int)scaleLeft, (int)scaleTop, (int)(scaleLeft+displayX), (int)(scaleTop+displayY));
            }
            
            /**
             * Maps a bitmap of the given size into the panel. Standard mode centers it unscaled,
             * best fit scales it to the largest size that keeps its aspect ratio inside the panel,
             * and fullscreen stretches it to the whole panel. Best fit example: a 640x480 frame in
             * a 1280x600 panel first tries 1280x960, which is too tall, so it becomes 800x600 at
             * left 240, top 0.
             */
            private Rect destRect(int bmpw, int bmph) 
            {
                if (displayMode == SIZE_STANDARD) 
                {
                    int left = (panelWidth / 2) - (bmpw / 2);
                    int top = (panelHeight / 2) - (bmph / 2);
                    return new Rect(left, top, bmpw + left, bmph + top);
                } 
                else if (displayMode == SIZE_BEST_FIT) 
                {
                    float bmpf = (float) bmpw / (float) bmph;
                    int nw = panelWidth;
                    int nh = (int) (nw / bmpf);

                    if (nh > panelHeight) 
                    {
                        nh = panelHeight;
                        nw = (int) (nh * bmpf);
                    }
                    int left = (panelWidth / 2) - (nw / 2);
                    int top = (panelHeight / 2) - (nh / 2);
                    return new Rect(left, top, nw + left, nh + top);
                } 
                else if (displayMode == SIZE_FULLSCREEN) 
                {
                    return new Rect(0, 0, panelWidth, panelHeight);
                } 
                else 
                {
                    return null;
                }
            }
            
            public void setSurfaceSize(int width, int height) 
            {
                    // Synchronizes on the holder while both sizes are updated. surfaceChanged
                    // calls this only while a draw thread exists.
                    synchronized (mSurfaceHolder) 
                    {
                            panelWidth = width;
                            panelHeight = height;
                    }
            }
            
            /**
             * Returns null for any media type other than MJPG, or when decoding fails.
             */
            public Bitmap DecodeToBmp(MediaBuffer.MediaItem item) 
            {
                Bitmap bmp = null;
                try
                {
                    // nDecodeJpgCount counts decode attempts, failed ones included. Each buffer is
                    // decoded as one image with the options built in startPlayback.
                    if(item.mMediaType==MediaBuffer.MEDIA_TYPE_MJPG)
                    {
                        nDecodeJpgCount++;
                        bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(item.mBuffer),null,optslocal);
                    }
                }
                catch(Exception e)
                {
                    // A failure is logged and yields null, so the caller falls back to the
                    // previous bitmap.
                    e.printStackTrace();
                }
                return bmp;
            }
            
            @Override
            public void run() 
            {
                Canvas  canvas=null;
                // oldbm holds the last frame drawn, which is redrawn while no new item is due.
                // pausebmp holds the frame frozen while playback is paused.
                Bitmap oldbm = null; 
                
                Bitmap probmp = null;
                Bitmap pausebmp = null;
                Rect src = null, dest = null;
                MediaBuffer.MediaItem item=null;
                
                int countDraw = 0;
                
                
                long startDraw =0;
                long endDraw=0;
                // noFrameCount_global is the wall-clock start of the current run of empty passes,
                // and stays 0 while frames are flowing.
                long noFrameCount_global = 0;
                long noFrameCount_current = 0;

                // once a frame inside the start window is found, it stays set for the whole run
                boolean bDrop = false;

                startDraw = System.currentTimeMillis();
 
                // Pacing state is reset so that each new thread re-anchors on its first frame.
                mVideoPlayStamp = 0;
                mVideoTimeStampCache = 0;
                mVideoTimeOffset = 0;
                m_linkerror = 0;
                src = new Rect(0,0,0,0);
                dest = new Rect(0,0,0,0);
                
                Paint paint = new Paint(); 
                paint.setAntiAlias(true); 
                paint.setDither(true); 
                paint.setFilterBitmap(true); 
                
                bNeedCache = true;
                
                while (mRun) 
                {
                    // Start time of this pass, used to pad the pass to 33 ms.
                    Date current = new Date();
                    if(surfaceDone==false)
                        continue;
                    item=null;
                    probmp = null;
                    try
                    {
                        synchronized(vLock)
                        {
	                        // Every path below that consumes the head item calls RemoveItem. Paths
	                        // that only set item to null make no such call, so the item is left in
	                        // the buffer.
	                        item = gVideoBuffer.GetItem();
	                        
	                        // A nonzero target_sec means a seek is pending. A forward seek past
	                        // cache_cur_sec completes at the first item at or after the target. A
	                        // backward seek completes at an item between the target and
	                        // cache_cur_sec: target 100 with cache 200 accepts stamps 100 to 199.
	                        // The message is sent on every matching pass for as long as target_sec
	                        // keeps its value.
	                        if(item!=null && spParent.target_sec!=0)
	                        {
	                            if(spParent.target_sec>spParent.cache_cur_sec)
	                            {
	                                if(item.mTimeStamp>=spParent.target_sec)
	                                {
	                                    Message msg = new Message();
	                                    msg.arg1 = spParent.target_sec;
	                                    msg.what = PlaybackActivity.MSG_VIDEO_SEEK_COMPLETE;
	                                    mHandler.sendMessage(msg);	
	                                }                               
	                            }
	                            else
	                            {
	                                if(item.mTimeStamp<spParent.cache_cur_sec && item.mTimeStamp>=spParent.target_sec)
	                                {
	                                    Message msg = new Message();
                                        msg.arg1 = spParent.target_sec;
                                        msg.what = PlaybackActivity.MSG_VIDEO_SEEK_COMPLETE;
                                        mHandler.sendMessage(msg);  
	                                }
	                            }
	                        }
	                        
	                        // skip frames until one lies 300..1000 after the playback index
	                        if(bDrop==false && item!=null)
	                        {   
	                            // Example: with playback_play_index at 5000, an item stamped 5400
	                            // opens playback, while items stamped 5000 or 6200 are removed and
	                            // discarded.
	                            if((item.mTimeStamp-spParent.playback_play_index)>300 && (item.mTimeStamp-spParent.playback_play_index)<1000)
	                            {
	                                bDrop = true;
	                            }
	                            else
	                            {
	                                gVideoBuffer.RemoveItem();
	                                item=null;
	                            }
	                           
	                        }
	                        
	                        if(bDrop==true)
	                        {
	                            if(g_TimeStampSerialize==true)
	                            {
	                                // An empty buffer drops the time anchor and restarts caching,
	                                // so playback after a stall buffers again and re-anchors on
	                                // its next frame.
	                                if(item==null)
	                                {
	                                    mVideoTimeOffset = 0;
	                                    bNeedCache = true;
	                                }
	                                else if(item.mTimeStamp==0)
	                                {
	                                    // An item stamped 0 cannot be paced, so it is discarded
	                                    // without being displayed.
	                                    gVideoBuffer.RemoveItem();
	                                }
	                                else 
	                                {
	                                    if(bNeedCache==true)
	                                    {
	                                        // wait until enough frames are buffered
	                                        if(gVideoBuffer.GetSize()>VideoBufferCacheDepth[VideoBufferIndex])
	                                        {
	                                            bNeedCache = false;                                     
	                                        }
	                                        // While caching, nothing is shown this pass.
	                                        item = null;
	                                    }
	                                    else
	                                    {
	                                        if(mVideoTimeOffset==0)
	                                        {
	                                            // The first frame after caching becomes the time
	                                            // anchor and is shown at once.
	                                            gVideoBuffer.RemoveItem();
	                                            mVideoTimeOffset = System.currentTimeMillis();
	                                            mVideoTimeStampCache = item.mTimeStamp;
	                                        }
	                                        else
	                                        {
	                                            // show the frame only once its time stamp is due
	                                            long video_frame_interval_time = (System.currentTimeMillis()-mVideoTimeOffset);
	                                            long current_frame_interval_time = (item.mTimeStamp-mVideoTimeStampCache);
	                                            // Example: with the anchor at stamp 10000, an item
	                                            // stamped 10400 is shown once more than 400 ms of
	                                            // wall time have passed since the anchor. Until then
	                                            // item is set to null.
	                                            if(video_frame_interval_time > current_frame_interval_time)
	                                            {
	                                                gVideoBuffer.RemoveItem();
	                                            }
	                                            else
	                                            {
	                                                item = null;
	                                            }
	                                        }
	                                    }
	                                }	                
	                            }
	                            else
	                            {
	                                gVideoBuffer.RemoveItem();
	                            }
	                        }
                        }
	                        
	                        if(item != null)
	                        {
	                            m_linkerror = 0;
	                            // Records in the shared IntenetUrl field the wall-clock time of
	                            // the last displayable item.
	                            IntenetUrl.g_noFrameCount_global = System.currentTimeMillis();
	                            noFrameCount_global=0;
	                            noFrameCount_current=0;
	                        }
	                        else
	                        {
	                            // The first empty pass starts the no-frame timer, and later empty
	                            // passes measure against it.
	                            if(noFrameCount_global==0)
	                            {
	                                noFrameCount_global = System.currentTimeMillis();
	                                noFrameCount_current=0;
	                            }else
	                            {
	                                noFrameCount_current = System.currentTimeMillis();
	                                // no frame for more than 5 seconds: link lost
	                                if((noFrameCount_current-noFrameCount_global) >5000)
	                                    m_linkerror = 1;
	                                                      
	                            }
	                        }
	                        
	                        if(item != null)
	                        {    
	                            try
	                            {
	                                // Whatever happens while decoding or drawing, the canvas
	                                // locked here is posted in the finally block at the end of the
	                                // pass.
	                                canvas = mSurfaceHolder.lockCanvas();  
	                                
	                                m_curVideoTimeStamp = item.mTimeStamp;
	                                // Reports the displayed time stamp to the activity. The int
	                                // cast keeps only the low 32 bits of the long stamp.
	                                Message msg = new Message();
	                                msg.arg1 = (int) m_curVideoTimeStamp;
	                                msg.what = PlaybackActivity.MSG_VIDEO_SEEK;
	                                mHandler.sendMessage(msg);
	                                
	                                probmp = DecodeToBmp(item);  

	                                // A failed decode redraws the previous frame instead.
	                                if(probmp == null)
	                                    probmp = oldbm;
	                                else
	                                {
	                                    // pause_update_now asks for the next decoded frame to
	                                    // become the paused image. While setPause is nonzero the
	                                    // paused image is drawn in place of the new frame,
	                                    // although the new item has already been removed from the
	                                    // buffer.
	                                    if(spParent.pause_update_now==1)
	                                    {
	                                        spParent.pause_update_now=0;
	                                        pausebmp = probmp;
	                                    }
	                                    if(spParent.setPause==0)
	                                        oldbm = probmp;
	                                    else
	                                        oldbm = pausebmp;
	                                    // countDraw counts only successful decodes, and it feeds
	                                    // gDecodeFrameRate.
	                                    ++countDraw;
	                                    pausebmp = oldbm;
	                                }

	                                if(oldbm != null && canvas!=null)
	                                {
	                                    // visualRect keeps the last destination rectangle so the
	                                    // overlay icon can be placed over the picture.
	                                    dest = destRect(oldbm.getWidth(),oldbm.getHeight());
	                                    src = srcRect(oldbm.getWidth(),oldbm.getHeight());
	                                    canvas.drawColor(Color.BLACK);
	                                    
	                                    visualRect = dest;
	                                    
	                                    canvas.drawBitmap(oldbm,src,dest, paint);
	                                }
	                                // the latest decoded frame is redrawn while no new one arrives
	                                oldbm = probmp;
	                            }
	                            catch (Exception e)
	                            {
	                                e.printStackTrace();
	                            }
	                        }
	                        else if(probmp==null)
	                        {
	                            // With nothing new this pass, the last frame is redrawn while
	                            // playing, or the frozen frame while paused. This keeps the
	                            // surface filled while items wait for their time or the buffer is
	                            // caching.
	                            if(spParent.setPause==0)
	                            {
	                                if(oldbm!=null)
	                                {
	                                    canvas = mSurfaceHolder.lockCanvas();  
	                                    dest = destRect(oldbm.getWidth(),oldbm.getHeight());
	                                    src = srcRect(oldbm.getWidth(),oldbm.getHeight());
	                                    visualRect = dest;
	                                    if(canvas!=null)
	                                    {
	                                        canvas.drawColor(Color.BLACK);
	                                        canvas.drawBitmap(oldbm,src,dest, paint);
	                                    }
	                                }
	                               
	                            }
	                            else
	                            {
	                                if(pausebmp!=null)
	                                {
	                                    canvas = mSurfaceHolder.lockCanvas(); 
	                                    dest = destRect(pausebmp.getWidth(),pausebmp.getHeight());
	                                    src = srcRect(pausebmp.getWidth(),pausebmp.getHeight());
	                                    visualRect = dest;
	                                    if(canvas!=null)
	                                    {
	                                        canvas.drawColor(Color.BLACK);
	                                        canvas.drawBitmap(pausebmp,src,dest, paint);
	                                    }
	                                }
	                               
	                            }
	                        }
	                        
	                        
	                        endDraw = System.currentTimeMillis();
	                        long interval = endDraw - startDraw;
	                        // Each window longer than 5000 ms turns countDraw into
	                        // gDecodeFrameRate, and the count starts again.
	                        if(interval>5000)
	                        {
	                            startDraw = endDraw;
	                            gDecodeFrameRate = (float)countDraw/DecodeStatisticInterval;
	                            countDraw = 0;
	                        }
	                        
	                        if(canvas != null)
	                        {
	                            try
	                            {
	                                // When the parent sets setVisible, a pause icon is drawn at
	                                // half size, or a play icon if setPause is positive. It is
	                                // centered on half of visualRect's right and bottom values.
	                                // Example: a 128x128 icon with right 1280 and bottom 720 is
	                                // drawn from 608,328 to 672,392.
	                                if(visualRect!=null && spParent.setVisible  )
	                                {
	                                    int resId = R.drawable.pb_pause;
	                                    if(spParent.setPause>0)
	                                        resId = R.drawable.pb_go;
	                                        
	                                    Bitmap vbmp =  ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
	                                    int vbmpw = vbmp.getWidth();
	                                    int vbmph = vbmp.getHeight();
	                                    
	                                    int left = (visualRect.right / 2) - (vbmpw/4);
	                                    int top = (visualRect.bottom/ 2) - (vbmph/4);
	                                    
	                                    canvas.drawBitmap(vbmp, null, new Rect(left,top,left+vbmpw/2,top+vbmph/2),paint);
	                                }
	                            }
	                            catch (Exception e)
	                            {
	                                e.printStackTrace();
	                            }
	                        }

                        // keep about 33 ms per frame
                        long dt = new Date().getTime() - current.getTime();
                        // Example: a pass that took 12 ms sleeps 21 ms, while one that took 40 ms
                        // does not sleep.
                        long sl = 33-dt;
                        if(sl>0)
                            Thread.sleep(Math.max(0, sl));                           
                    }
                    catch (Exception e) 
                    {
                        e.printStackTrace();
                    }              
                    finally 
                    {
                        // Posts the canvas locked during this pass and clears the reference, so
                        // the next pass starts with no canvas.
                        if (canvas != null) 
                        {
                            try
                            {
                                mSurfaceHolder.unlockCanvasAndPost(canvas);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                            canvas = null;
                        }
                    }
                }
            }
            
    }
    
    
    /**
     * All three constructors call init, so callback registration and the default mode are the same
     * however the view is created.
     */
    public PlaybackView(Context context)
    {
        super(context);
        init(context);
    }
    
    public PlaybackView(Context context,AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public PlaybackView(Context context,AttributeSet attrs) 
    {
        super(context,attrs);  
        init(context);      
    }
    
    private void init(Context context)
    {
       
        gHolder = getHolder();
        gContext = context;
        gHolder.addCallback(this);
        setFocusable(true);
        
        displayMode = SIZE_FULLSCREEN;
        
        // A view in a constructor has no layout yet, so these read 0 until surfaceCreated or
        // surfaceChanged updates them.
        panelWidth = getWidth();
        panelHeight = getHeight();
        

    }
    
    public void surfaceCreated(SurfaceHolder holder) 
    {       
        Log.e("PlaybackView:","surfaceCreated");
        // Allows the draw loop to start drawing on its next pass.
        surfaceDone=true;
        panelWidth = this.getWidth();
        panelHeight = this.getHeight();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
    {    
        // Size changes reach the panel fields only while a draw thread exists; otherwise the size
        // read in surfaceCreated remains.
        if(displayThread!=null)
        {
            displayThread.setSurfaceSize(w,h);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) 
    {                      
        Log.e("PlaybackView:","surfaceDestroyed");
        surfaceDone=false;
        // Clearing surfaceDone first makes any remaining passes skip drawing. The join inside
        // stopPlayback then ends the thread before the surface goes away.
        stopPlayback(); 
    }
    
    public void startPlayback()
    {
        // Only one thread runs at a time: a call made while one already exists does nothing.
        if(displayThread==null)
        {
            mRun = true;
        
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full resolution without density scaling, so bitmaps keep the JPEG's pixel
            // size for srcRect and destRect.
            options.inSampleSize = 1;
            options.inScaled = false;
            
            displayThread = new VideoViewThread(gHolder,options);
            // Priority 9 is one step below Thread.MAX_PRIORITY (10).
            displayThread.setPriority(9);
            displayThread.start();                
        }      
    }
    
    public void stopPlayback()
    {
        mRun = false;
        boolean retry = true;
        // Retries the join until it completes without interruption, so the method returns only
        // after the thread has ended.
        while (retry) 
        {
            try 
            {
                if(displayThread!=null)
                    displayThread.join();
                retry = false;
            } catch (InterruptedException e) 
            {
                e.printStackTrace();
            }
        }
        
        // Clearing the reference lets startPlayback create a fresh thread.
        displayThread = null;
    } 

    public void setSource()
    {
        // Acts only while stopped: a new empty buffer replaces the old one and a thread starts on
        // it. Calls made during playback are ignored.
        if (!mRun) 
        {
            gVideoBuffer = new MediaBuffer();
            startPlayback();
        }

    }

}
