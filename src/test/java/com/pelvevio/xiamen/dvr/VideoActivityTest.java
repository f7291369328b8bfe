/*
 * Tests three players sharing AbstractPlayerActivity: VideoActivity on a GLSurfaceView,
 * AndroidVideoActivity on MediaPlayer and DecodeActivity on MediaCodec. Each is opened on a small
 * file in the cache dir. FakeDecoder shadows the base's native methods and appends each call, in
 * order, to a static list that each test compares with the expected sequence. DecodeActivity works
 * on its own PlayerThread, so its tests poll with waitFor while idling the main looper.
 * slowDecoder gates every decoded buffer on a semaphore, so the test decides how far the clip
 * plays before it pauses or leaves.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.ffmpeg.AbstractPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The players on a local file given as the callers give it ("videoPath"): tap to play, tap to
 * pause, drag the time bar to seek, leave and come back, swipe on the left for brightness. The
 * native decoder (not built here) is replaced in these tests by FakeDecoder, which reports a 90 s
 * clip at 25 fps and records what the screens ask of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoActivityTest.FakeDecoder.class)
public class VideoActivityTest {

    private String path;

    @Before
    public void setUp() throws Exception {
        // The call list is static and shared by every test, so it is emptied first.
        FakeDecoder.calls.clear();
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        FileOutputStream out = new FileOutputStream(clip);
        // The bytes are never decoded. FakeDecoder ignores them, and slowDecoder registers its
        // track under this path.
        out.write(new byte[4096]);
        out.close();
        path = clip.getPath();
    }

    @Test
    public void videoActivityPlaysPausesAndSeeks() throws Exception {
        ActivityController<VideoActivity> c = open(VideoActivity.class);
        VideoActivity a = c.get();
        View play = a.findViewById(R.id.btn_play);
        GLSurfaceView video = a.findViewById(R.id.video_surface_view);
        assertEquals(View.VISIBLE, play.getVisibility());
        // What the GL thread does once it has a surface (Robolectric gives it none).
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        // mRenderer is GLSurfaceView's private field, holding the renderer the activity set.
        // Reading it lets the test call the GL callbacks itself.
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(video);
        renderer.onSurfaceCreated(null, null);
        idle(0);
        // getTimeDuration gives 90.4 s, shown as 01:30 once the posted text update has run.
        assertEquals("01:30", text(a, R.id.tv_duration));

        // A tap starts playback and hides the play button. onDrawFrame then reads getTimeStamp's
        // 12.2 s, shown as 00:12.
        tap(video);
        assertEquals(View.GONE, play.getVisibility());
        renderer.onDrawFrame(null);
        idle(0);
        assertEquals("00:12", text(a, R.id.tv_current_position));

        // A seek while playing pauses, seeks video and audio to the same position, and plays
        // again. The tap that follows pauses.
        int to = drag((SeekBar) a.findViewById(R.id.sb_video));
        tap(video);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(Arrays.asList("initplay " + path, "pause", "seekFrame " + to, "seekAudio " + to, "play",
                "pause"), FakeDecoder.calls);

        // Sent to the background while playing: it stops, and on return one tap plays it again.
        FakeDecoder.calls.clear();
        tap(video);
        // Leaving while playing calls stop and shows the play button. After the return, a tap must
        // reopen the file with initplay rather than resume with play.
        c.pause().stop();
        assertEquals(View.VISIBLE, play.getVisibility());
        c.restart().resume();
        tap(video);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(Arrays.asList("play", "stop", "initplay " + path), FakeDecoder.calls);
        c.pause().stop().destroy();
    }

    @Test
    public void androidVideoActivityPlaysPausesAndSeeks() {
        // Duration 90400 ms with no preparation delay, which makes 01:30 once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90400, 0));
        // Calls in a wrong state fail as they do on a phone.
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<AndroidVideoActivity> c = open(AndroidVideoActivity.class);
        AndroidVideoActivity a = c.get();
        View play = a.findViewById(R.id.btn_play);
        View video = a.findViewById(R.id.decode_surface_view);
        // Robolectric creates no surface, so its callbacks are invoked by hand. One second of
        // looper time lets the player prepare and the duration text appear.
        surfaceCreated(a);
        idle(1000);
        assertEquals("01:30", text(a, R.id.tv_duration));

        tap(video);
        assertEquals(View.GONE, play.getVisibility());
        // The shadow player's position advances with the looper clock: 2000 ms of play reads
        // 00:02.
        idle(2000);
        assertEquals("00:02", text(a, R.id.tv_current_position));

        // After the drag, the update tick must leave the bar where it was dropped. On this screen
        // a seek is only a seekAudio call, with no seekFrame.
        int to = drag((SeekBar) a.findViewById(R.id.sb_video));
        idle(200);
        assertEquals(to, ((SeekBar) a.findViewById(R.id.sb_video)).getProgress());
        tap(video);
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(Arrays.asList("initplay " + path, "pause", "seekAudio " + to, "play", "pause"), FakeDecoder.calls);

        // Back from the background while playing: the surface comes again and the time runs on.
        tap(video);
        // Leaving while playing and coming back with a new surface must keep the clock running:
        // the position text changes over 2 s.
        c.pause().stop();
        idle(1000);
        c.restart().resume();
        surfaceCreated(a);
        String shown = text(a, R.id.tv_current_position);
        idle(2000);
        assertNotEquals(shown, text(a, R.id.tv_current_position));
        c.pause().stop().destroy();

        // Closed within a second of being ready.
        c = open(AndroidVideoActivity.class);
        // Closed 100 ms after the surface appears. The second of idle afterwards runs anything
        // still posted, and the test passes as long as nothing throws.
        surfaceCreated(c.get());
        idle(100);
        c.pause().stop().destroy();
        idle(1000);
    }

    @Test
    public void decodeActivityPlaysPausesAndSeeks() throws Exception {
        // The gate starts with no permits, so no frame gets through until the test releases some.
        Semaphore frames = slowDecoder();
        ActivityController<DecodeActivity> c = open(DecodeActivity.class);
        final DecodeActivity a = c.get();
        final View play = a.findViewById(R.id.btn_play);
        // Sends surfaceChanged at 320×240, which the decode screen's player waits for.
        View video = decodeSurface(a);
        assertEquals(View.VISIBLE, play.getVisibility());

        tap(video);
        assertEquals(View.GONE, play.getVisibility());
        // The duration text and initplay come from the player thread, so the test polls instead of
        // idling once.
        waitFor(() -> "01:30".equals(text(a, R.id.tv_duration)) && FakeDecoder.calls.contains("initplay " + path));
        tap(video);
        assertEquals(View.VISIBLE, play.getVisibility());
        int to = drag((SeekBar) a.findViewById(R.id.sb_video));
        tap(video);
        // The seek made while paused reaches the decoder only after play resumes, bracketed by a
        // pause and a play. A hundred permits let the clip run to its end, which calls stop and
        // shows the play button.
        frames.release(100);
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("initplay " + path, "pause", "play", "seekAudio " + to, "pause", "play", "stop"),
                FakeDecoder.calls);
        c.pause().stop().destroy();
    }

    @Test
    public void decodeActivitySeeksFirstAndPlaysAgainAfterBackground() throws Exception {
        Semaphore frames = slowDecoder();
        ActivityController<DecodeActivity> c = open(DecodeActivity.class);
        DecodeActivity a = c.get();
        final View play = a.findViewById(R.id.btn_play);
        View video = decodeSurface(a);
        // The time bar moved by a key before playing; then play and pause.
        SeekBar bar = a.findViewById(R.id.sb_video);
        // One DPAD_RIGHT moves the bar by its key increment before any playback. Its seekAudio
        // must reach the decoder before initplay.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int to = bar.getProgress();
        tap(video);
        waitFor(() -> FakeDecoder.calls.contains("initplay " + path));
        tap(video);
        assertEquals(Arrays.asList("seekAudio " + to, "initplay " + path, "pause"), FakeDecoder.calls);
        // One permit lets a single frame through. After that the paused player thread must park in
        // WAITING.
        frames.release(1);
        waitFor(() -> playerThread() == Thread.State.WAITING);

        // Left while paused: the player ends; back again, a tap plays the clip to its end.
        FakeDecoder.calls.clear();
        // Pausing the activity alone is enough to end the player thread.
        c.pause();
        waitFor(() -> playerThread() == Thread.State.TERMINATED);
        c.stop().restart().resume();
        // Removes any leftover permit, so 100 minus the permits still free is exactly what this
        // playback consumed.
        frames.drainPermits();
        tap(video);
        frames.release(100);
        waitFor(() -> play.getVisibility() == View.VISIBLE);
        // The clip's four frames and its end went through the decoder.
        assertEquals(95, frames.availablePermits());
        // stop comes from leaving while paused, initplay from the new tap, and the last stop from
        // reaching the clip's end.
        assertEquals(Arrays.asList("stop", "initplay " + path, "stop"), FakeDecoder.calls);
        c.pause().stop().destroy();
    }

    @Test
    public void slowSwipeOnTheLeftMovesBrightnessByItsLength() {
        // The system brightness the swipes start from.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 102);
        swipeUp(open(VideoActivity.class).get(), R.id.video_surface_view);
        swipeUp(open(AndroidVideoActivity.class).get(), R.id.decode_surface_view);
        swipeUp(open(DecodeActivity.class).get(), R.id.decode_surface_view);
    }

    /** Swipes up 100 px in 10 px steps on the left half, from the system brightness 102 (0.4). */
    private static void swipeUp(AbstractPlayerActivity a, int id) {
        View v = a.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // x = 10 is on the left half. The finger rises from y 300 to 200 in ten 10 px steps, 100
        // ms apart, a slow swipe of 1.1 s.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 10, 300 - 10 * i, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 200, 0));
        float height = a.getResources().getDisplayMetrics().heightPixels;
        // Brightness rises by 0.3 times the swipe length over the screen height. On a screen 800
        // px high that is 0.4 + 0.3 × 100 / 800 = 0.4375.
        assertEquals(0.4f + 0.3f * 100 / height, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    private Semaphore slowDecoder() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // The duration is in microseconds: 90400000 µs is 90.4 s, shown as 01:30.
        format.setLong(MediaFormat.KEY_DURATION, 90400000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4096]);
        // The decoder takes a frame only when the test lets it, so pausing happens mid-clip.
        final Semaphore frames = new Semaphore(0);
        // Input and output buffers are 1024 bytes each. Every buffer waits up to 5 s for a permit
        // and is then copied through anyway, so with no permits each frame takes 5 s.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            try {
                frames.tryAcquire(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the player thread can still see it.
                Thread.currentThread().interrupt();
            }
            out.put(in);
        }));
        return frames;
    }

    private static View decodeSurface(DecodeActivity a) {
        View video = a.findViewById(R.id.decode_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video).getFakeSurfaceHolder();
        // Walks a copy of the list, so callbacks that add or remove themselves do not disturb the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
        }
        return video;
    }

    private static void surfaceCreated(AndroidVideoActivity a) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) a.findViewById(R.id.decode_surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** The state of the decode screen's player thread, TERMINATED when there is none. */
    private static Thread.State playerThread() {
        // Scans all live threads for one whose class name ends in DecodeActivity$PlayerThread and
        // returns the first one found.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("DecodeActivity$PlayerThread")) {
                return t.getState();
            }
        }
        return Thread.State.TERMINATED;
    }

    private <T extends AbstractPlayerActivity> ActivityController<T> open(Class<T> screen) {
        // Both the screen and the file path travel in the intent, under the "videoPath" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("videoPath", path);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static String text(AbstractPlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(long ms) {
        // Runs every main looper task due within ms of simulated time. With 0 it runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits (boundedly) for the player thread, letting the screen handle what it posts. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the looper each round so what the
        // player thread posted gets handled. The final assert fails if the condition never came
        // true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.call());
    }

    /** A single tap, confirmed once the double-tap time has passed. */
    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // A gesture detector confirms a single tap only after the double-tap timeout, so the clock
        // is moved just past it.
        idle(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** Touches the time bar at its middle and lets go; returns the position it moved to. */
    private static int drag(SeekBar bar) {
        long t = SystemClock.uptimeMillis();
        // Touching the middle of the bar lets its progress jump there. The value read back is the
        // target for the expected seek calls.
        float x = bar.getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 5, 0));
        return bar.getProgress();
    }

    /** Stands in for the ffmpeg-opengl/WAVPlayer natives in these tests. */
    @Implements(AbstractPlayerActivity.class)
    public static class FakeDecoder extends ShadowActivity {
        /**
         * Synchronized because DecodeActivity's player thread adds calls while the test thread
         * reads the list.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static int initSurface(long handle) {
            // The 25 frames per second of the clip.
            return 25;
        }

        @Implementation
        protected static boolean renders(long handle, int width, int height) {
            return true;
        }

        @Implementation
        protected static double getTimeDuration() {
            // 90.4 s, which is 1 min 30.4 s and shows as 01:30.
            return 90.4;
        }

        @Implementation
        protected static double getTimeStamp() {
            // A fixed playing position: 12.2 s shows as 00:12.
            return 12.2;
        }

        @Implementation
        protected static void seekFrame(int frameNumber) {
            calls.add("seekFrame " + frameNumber);
        }

        @Implementation
        protected void initplay(String file) {
            calls.add("initplay " + file);
        }

        @Implementation
        protected void stop() {
            calls.add("stop");
        }

        @Implementation
        protected void play() {
            calls.add("play");
        }

        /**
         * Records the call and reports 0 to the caller.
         */
        @Implementation
        protected int pause() {
            calls.add("pause");
            return 0;
        }

        /**
         * Records the target position, the same value the test read from the bar, and reports 0.
         */
        @Implementation
        protected int seekAudio(int seekPosition) {
            calls.add("seekAudio " + seekPosition);
            return 0;
        }
    }
}
