/*
 * Loads two native libraries and declares the native methods that subclasses call: static methods
 * that work on a long handle returned by init, plus instance methods that run a playback session
 * from initplay through play, pause, seek and stop. On start it reads the "videoPath" and
 * "outputurl" intent extras and passes the full path to a background task that only logs it.
 * onDestroy calls the native close().
 */
package com.example.ffmpeg;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;

public class AbstractPlayerActivity extends Activity {

	static {
		// Both libraries load in the static initializer, before any native method can run; if
		// either is missing, class initialization fails with UnsatisfiedLinkError.
		System.loadLibrary("ffmpeg-opengl");
		System.loadLibrary("WAVPlayer");
	}

	/**
	 * The returned handle is the value that free, initSurface, renders and close(long) take.
	 */
	protected static native long init(String inputurl, String outputurl);

	protected static native void free(long handle);

	protected static native int initSurface(long handle);

	protected static native boolean renders(long handler, int width, int heigth);

	protected static native int close(long handler);

	protected static native void seekFrame(int frameNumber);

	protected static native double getTimeDuration();

	protected static native double getTimeStamp();

	protected native void initplay(String file) throws IOException;

	protected native void stop();

	protected native void close();

	protected native void play();

	protected native int pause();

	protected native int seekAudio(int seekPosition);

	protected native double getAudioTime();

	protected String inputurl;
	protected String outputurl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The launching intent must carry extras, because getExtras() returns null when it has
		// none.
		inputurl = this.getIntent().getExtras().getString("videoPath");
		outputurl = this.getIntent().getExtras().getString("outputurl");

		// The path is resolved under the external storage root, so a "videoPath" of "a.mp4"
		// becomes that root plus "/a.mp4".
		File mfile = new File(Environment.getExternalStorageDirectory(), inputurl);
		PlayTask task = new PlayTask();
		Log.i("tag",mfile.getAbsolutePath());
		task.execute(mfile.getAbsolutePath());


	}

	public class PlayTask extends AsyncTask<String, Void, Exception> {

		@Override
		protected Exception doInBackground(String... file) {
			Exception ret = null;

			Log.i("tag",file[0]);
			return ret;
		}

		@Override
		protected void onPostExecute(Exception result) {
			super.onPostExecute(result);
			if (result != null) {
				new AlertDialog.Builder(
						AbstractPlayerActivity.this).setTitle("Error Occurred")
						.setMessage(result.getMessage()).show();
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This is the instance native close() with no arguments, not the static close(long).
		close();
	}

}
