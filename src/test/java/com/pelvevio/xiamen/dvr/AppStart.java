/*
 * Runs the whole app under Robolectric against a camera server in this JVM, then prints what the
 * user would see, asserting nothing. start() picks the camera kind from the camera system property
 * and starts the matching server on a temp SD folder. It then sets the shadowed Wi-Fi,
 * connectivity, permission and location state, binds the app's service, and launches whichever
 * activity the package manager resolves for MAIN/LAUNCHER. Real time and the main looper advance
 * together in 100 ms steps while video timestamps are sampled. Finally print, texts and icon
 * report the dialogs, screen texts, latest toast and status icons.
 */
package com.pelvevio.xiamen.dvr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisavio.streamview.AmbaStreamView;
import com.brisavio.stubcam.AmbaCamera;
import com.eltavo.StkCamSDK.IOCTLAPIs;
import com.eltavo.stkcamviewer.VideoView;
import com.eltavo.stubcam.StkCamera;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test (README, "Start"): runs a stand-in camera on this machine (-Dcamera=stk or
 * amba), puts the phone on that camera's Wi-Fi, starts the app from the manifest's launcher, lets
 * it run for -Dseconds (default 12) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Any value other than exactly "amba", including a missing property, selects the STK path.
        boolean amba = "amba".equals(System.getProperty("camera", "stk"));
        File sd = Files.createTempDirectory("sd").toFile();
        StkCamera stk = null;
        AmbaCamera ambaCam = null;
        if (amba) {
            // 1024L << 20 is 1,073,741,824, passed with the SD folder as the second constructor
            // argument.
            ambaCam = new AmbaCamera(sd, 1024L << 20);
            ambaCam.start(7878, 8787);
        } else {
            stk = new StkCamera(sd);
            IOCTLAPIs.m_ip = "127.0.0.1";
            // The SDK's static IOCTLAPIs fields are written before the app launches; the value
            // returned by start(0) becomes m_tcpport.
            IOCTLAPIs.m_tcpport = String.valueOf(stk.start(0));
            // A UDP socket bound to port 0 is given a free port by the OS; it is closed right away
            // and only its number is kept as m_udpport.
            try (DatagramSocket free = new DatagramSocket(0)) {
                IOCTLAPIs.m_udpport = String.valueOf(free.getLocalPort());
            }
        }

        // The phone: joined to the camera's Wi-Fi, location on and allowed.
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The SSID the app reads from the shadowed connection info depends on the camera kind.
        shadowOf(wifi.getConnectionInfo()).setSSID(amba ? "TOYOTA_DVR_AMBA" : "TOYOTA_DVR_STK");
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the per-type Wi-Fi entry and the active network are set, so lookups by type and
        // getActiveNetworkInfo report the same connected Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);
        // Without these, MainActivity asks for location permission and for GPS on launch (see
        // MainActivityTest), and the screen would wait at those prompts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Binding the app's service creates it, as Android does.
        ReceivedDvrDataService service = Robolectric.buildService(ReceivedDvrDataService.class).create().get();
        // Robolectric does not create a service on bindService; registering this created service's
        // binder under its ComponentName makes the app's bindService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReceivedDvrDataService.class), service.onBind(null));

        // The launcher starts the manifest's MAIN/LAUNCHER activity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match and throws IndexOutOfBoundsException if the manifest
        // declares no launcher activity.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // The launch intent is passed to the controller, so the activity sees the same action and
        // category; setup() runs it through create, start and resume.
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        // Long.getLong falls back to 12 when the property is absent or not a number.
        long seconds = Long.getLong("seconds", 12);
        Set<Long> frames = new HashSet<Long>();
        // With the default 12 s the loop runs 120 steps; each sleeps 100 ms of wall time for the
        // network threads and advances the paused main looper by the same 100 ms.
        for (long t = 0; t < seconds * 1000; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            VideoView video = screen.findViewById(R.id.videoView);
            // gVideoBuffer can still be null before video starts, so it is checked before locking.
            if (video.gVideoBuffer != null) {
                // vLock is held across GetSize and GetItemTs so the buffer cannot change between
                // the two calls.
                synchronized (video.vLock) {
                    // A set keeps distinct timestamps, so a frame seen in several steps counts
                    // once.
                    if (video.gVideoBuffer.GetSize() > 0) frames.add(video.gVideoBuffer.GetItemTs());
                }
            }
        }

        System.out.println("==== " + launcher.activityInfo.name + " on the " + (amba ? "Amba" : "STK") + " stand-in camera, after " + seconds + " s ====");
        // getShownDialogs also lists dialogs that have since been dismissed, hence the isShowing
        // filter.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) print("dialog", d.getWindow().getDecorView());
        }
        print("screen", screen.getWindow().getDecorView());
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
        if (amba) {
            AmbaStreamView view = screen.findViewById(R.id.ambaView);
            // RENDERMODE_CONTINUOUSLY is read as "started", matching what LiveViewTest asserts
            // after the stream begins.
            System.out.println("live view: AmbaStreamView " + (view.isShown() ? "visible" : "hidden") + ", "
                    + (view.getRenderMode() == GLSurfaceView.RENDERMODE_CONTINUOUSLY ? "started" : "not started")
                    + " (camera streaming: " + ambaCam.isLive() + ")");
            // The candidates are tried in order and the first whose pixels match is named; "other"
            // means none matched.
            System.out.println("status icons: rec/SD " + icon(screen, R.id.amba_app_status, R.drawable.rec_vertical, R.drawable.unrec_vertical,
                    R.drawable.nosd_vertical, R.drawable.needformat_vertical, R.drawable.carderror_vertical, R.drawable.cardfull_vertical, R.drawable.temp)
                    + ", mic " + icon(screen, R.id.setting_volume, R.drawable.record_open_volume_vertical_, R.drawable.record_close_volume_vertical_));
            // Stops the camera server started at the top of the test.
            ambaCam.stop();
        } else {
            VideoView view = screen.findViewById(R.id.videoView);
            // JudgeRecording returns bit flags read below: 1 is the recording dot, 8 no card, 0x10
            // card full; when both 8 and 0x10 are set, "no card" is printed.
            int state = view.JudgeRecording();
            System.out.println("live view: VideoView " + (view.isShown() ? "visible" : "hidden") + ", " + frames.size() + " frames received");
            System.out.println("status icons: rec dot " + ((state & 1) != 0 ? "on" : "off") + ", SD " + ((state & 8) != 0 ? "no card" : (state & 0x10) != 0 ? "full" : "ok")
                    + ", mic " + icon(screen, R.id.setting_volume, R.drawable.record_open_volume_vertical_, R.drawable.record_close_volume_vertical_));
            // Stops the camera server started at the top of the test.
            stk.stop();
        }
    }

    /** The visible texts under v, one line. */
    private static void print(String what, View v) {
        // Collects bracketed texts depth first, giving output such as "screen: [A] [B]".
        StringBuilder out = new StringBuilder();
        texts(v, out);
        System.out.println(what + ":" + out);
    }

    private static void texts(View v, StringBuilder out) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each text is trimmed and its newlines become spaces, so the whole tree prints on one
            // line.
            out.append(" [").append(((TextView) v).getText().toString().trim().replace('\n', ' ')).append(']');
        }
        if (v instanceof ViewGroup) {
            // Children are visited in index order, so texts appear in the order of the layout.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Which of the drawables the image view shows, by its pixels. */
    private static String icon(Activity screen, int view, int... drawables) {
        ImageView image = screen.findViewById(view);
        // A hidden image returns before its drawable is touched.
        if (!image.isShown()) return "hidden";
        // The drawable must be a BitmapDrawable; any other type throws ClassCastException.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        for (int d : drawables) {
            // Requires screen to be a MainActivity for ReadBitMap. Bitmaps of different size give
            // arrays of different length and never match.
            if (Arrays.equals(pixels(shown), pixels(((MainActivity) screen).ReadBitMap(screen, d)))) {
                // Returns the resource entry name, for example rec_vertical.
                return screen.getResources().getResourceEntryName(d);
            }
        }
        return "other";
    }

    private static int[] pixels(Bitmap b) {
        // One int per pixel, so a 90×60 bitmap gives 5400 entries.
        int[] p = new int[b.getWidth() * b.getHeight()];
        // The stride equals the width, so rows are packed with no gaps.
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }
}
