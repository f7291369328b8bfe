/*
 * Hosts MainFragment in a bare Robolectric activity and moves the main looper's clock by hand.
 * idle lets the banner's delayed page turns run, and tap sends a touch to the banner's centre and
 * returns the latest toast text, which names the page shown.
 */
package com.pelvevio.xiamen.dvr.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.pelvevio.xiamen.dvr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The main tiles screen's banner: three pages, the next every 5 s while shown, a tap names the page. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    @Test
    public void bannerTurnsEveryFiveSecondsWhileResumedAndReportsTheTappedPage() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        MainFragment fragment = new MainFragment();
        host.get().getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View banner = fragment.getView().findViewById(R.id.convenientBanner);
        // Runs only the tasks already due, without moving the clock, so each later idle(5000)
        // matches one turn.
        idle(0);

        assertEquals("点击了第1个", tap(banner));
        idle(5000);
        assertEquals("点击了第2个", tap(banner));
        idle(5000);
        assertEquals("点击了第3个", tap(banner));
        idle(5000);
        // After three turns the banner wraps back to the first page.
        assertEquals("点击了第1个", tap(banner));

        // Once paused, the timer must stop, so another 5 s leaves the first page shown.
        host.pause();
        idle(5000);
        assertEquals("点击了第1个", tap(banner));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The view posts the click to the main looper on ACTION_UP, so the listener and its toast
        // run only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }
}
