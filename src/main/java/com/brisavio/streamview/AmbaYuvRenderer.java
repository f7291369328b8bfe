/*
 * Forwards GLSurfaceView's surface callbacks to native code, and each of them logs first.
 * onDrawFrame draws through rendererDrawFrame and then sleeps out the rest of a 33 ms slot, so
 * frames are capped at about 30 per second. start, onDrawFrame and the locked part of stop all
 * synchronize on this renderer, so rendererStart and rendererStop never overlap a frame. mState
 * records idle or display, so that stop calls rendererStop only once per start.
 */
package com.brisavio.streamview;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AmbaYuvRenderer implements GLSurfaceView.Renderer {

    private final String LOG_TAG = "AWCRC";

    /**
     * Native Interface
     */
    public native void setScale(float scale);

    public native void rotate(float dx, float dy);

    public native void setRotation(int degrees);

    private native void rendererCreated();

    private native void rendererStart();

    private native void rendererStop();

    private native void rendererResize(int width, int height);

    private native void rendererDrawFrame();

    private native void rendererSetBackground(int rgba);

    public AmbaYuvRenderer() {
        Log.i("AWCRC", "GLRenderer ctor");
        mState = STATE_IDLE;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.i("AWCRC", "GLRenderer onSurfaceCreated");
        rendererCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.i("AWCRC", "GLRenderer onSurfaceChanged (" + width + "," + height + ")");
        rendererResize(width, height);
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        final int TIME_PER_FRAME = 33;
        long begin = System.currentTimeMillis();
        rendererDrawFrame();
        try {
            // For example, a 10 ms draw gives span 23 and a sleep of 23 ms. A 40 ms draw gives
            // span -7, so there is no sleep.
            long span = TIME_PER_FRAME - (System.currentTimeMillis() - begin);
            if (span > 0) Thread.sleep(Math.max(0, span));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        mState = STATE_DISPLAY;
        rendererStart();
    }

    /**
     * mState is tested and cleared before the lock is taken, so a repeated stop while idle never
     * reaches native code.
     */
    public void stop() {
        if (mState != STATE_IDLE) {
            mState = STATE_IDLE;
            synchronized (this) {
                rendererStop();
            }
        }
    }

    public void setBacgroundColor(int rgba) {
        rendererSetBackground(rgba);
    }

    /**
     * Package-visible. The constructor sets it to STATE_IDLE.
     */
    int mState;
    private final int STATE_IDLE = 0;
    private final int STATE_DISPLAY = 1;
}
