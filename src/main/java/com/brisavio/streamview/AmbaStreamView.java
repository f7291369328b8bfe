/*
 * Hosts the native video renderer in a GLSurfaceView and loads the FFmpeg and AwcrcNative
 * libraries once per process before calling nativeInit. Each constructor resets the scale and
 * touch state, creates an AmbaYuvRenderer and loads the libraries. setRendererDensity installs
 * that renderer, so it must run before start, stop or setBackgroundColor, because those change the
 * render mode or request a render. start and stop switch between continuous and on-demand drawing
 * and start or stop the renderer's native side.
 */
package com.brisavio.streamview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class AmbaStreamView extends GLSurfaceView {

    protected static final String LOG_TAG = "AWCRC";
    final int IDLE = 0;
    final int TOUCH = 1;
    final int PINCH = 2;
    private float mPreviousX;
    private float mPreviousY;
    private long mStartTime;
    private float mScalePrev = 1.0f;
    private float mScaleCurr = 1.0f;
    private int mTouchState = IDLE;
    private float mPinchBase;

    private float mDensity;
    private AmbaYuvRenderer mRenderer;

    /**
     * Static, so every view shares it. It is set before loading begins, so a later view never
     * loads the libraries or calls nativeInit again.
     */
    private static boolean mInited = false;

    public AmbaStreamView(Context context) {
        super(context);
        reset();
        mRenderer = new AmbaYuvRenderer();
        initNDK();
    }

    public AmbaStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
        mRenderer = new AmbaYuvRenderer();
        initNDK();
    }

    private void initNDK() {
        // isInEditMode is true in the layout editor, where the native libraries are not loaded.
        if (isInEditMode())
            return; //don't continue on edit mode
        if (!mInited) {
            mInited = true;
            // The three codec libraries are loaded ahead of AwcrcNative, and nativeInit runs only
            // after all four have loaded.
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("avutil");
            System.loadLibrary("AwcrcNative");
            nativeInit();
        }
    }

    /**
     * Returns the scale to 1.0 and the touch state to IDLE. The constructors call it before the
     * renderer exists.
     */
    public void reset() {
        mScalePrev = 1.0f;
        mScaleCurr = 1.0f;
        mTouchState = IDLE;
    }

    /**
     * GLSurfaceView accepts setRenderer only once, so calling this a second time throws. The
     * renderer receives the current scale before it is attached.
     */
    public void setRendererDensity(float density) {
        mDensity = density;
        mRenderer.setScale(mScaleCurr);
        super.setRenderer(mRenderer);
    }

    public void start() {
        mRenderer.start();
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public void stop() {
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mRenderer.stop();
    }

    /**
     * The colour goes to the native renderer, not to the View background. requestRender draws a
     * frame even when the view is in on-demand mode.
     */
    @Override
    public void setBackgroundColor(int rgba) {
        mRenderer.setBacgroundColor(rgba);
        requestRender();
    }

    /**
     * Native Interface
     */

    private native void nativeInit();

}
