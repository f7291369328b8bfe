/*
 * Runs MainActivity against an AmbaCamera server in this JVM and follows the AmbaStreamView
 * through its life: shown after setup, switched to continuous rendering once the service connects
 * and the camera streams, then back to render-when-dirty after the activity is torn down. The test
 * first sets the phone state the screen needs: location permissions, GPS on, and a connected Wi-Fi
 * with an SSID. It then sets the Amba flag, starts the camera and binds the service. The finally
 * block destroys the service and stops the camera whether or not the assertions pass.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import com.brisavio.streamview.AmbaStreamView;
import com.brisavio.stubcam.AmbaCamera;
import com.eltavo.StkCamSDK.IOCTLAPIs;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/**
 * The main screen's Amba live view (its decoder and GL renderer are native and not built here):
 * the stream view inflates from the layout, starts when the phone is on the camera's Wi-Fi, and
 * stops when the screen goes.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ambaStreamViewStartsOnCameraWifiAndStopsWithTheScreen() throws Exception {
        // The app's fixed host must be loopback for the camera server on this machine to be
        // reached.
        assertEquals("127.0.0.1", IntenetUrl.HOST);
        IOCTLAPIs.m_ip = "127.0.0.1";
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setSSID("TOYOTA_DVR_01");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Set before the activity is built, so the screen uses the Amba live view.
        BaseApplication.getIntance().setIsAmba(true);
        // 8L << 20 is 8,388,608, passed as AmbaCamera's second constructor argument.
        AmbaCamera camera = new AmbaCamera(tmp.newFolder("sd"), 8L << 20);
        camera.start(7878, 8787);
        // Created first and its binder registered, because Robolectric does not create a service
        // when the activity binds to it.
        ServiceController<ReceivedDvrDataService> service = Robolectric.buildService(ReceivedDvrDataService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReceivedDvrDataService.class), service.get().onBind(null));
        try {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            AmbaStreamView view = c.get().findViewById(R.id.ambaView);
            assertTrue(view.isShown());
            // The service connects, the camera starts streaming, and the screen starts the view.
            for (int i = 0; i < 100 && view.getRenderMode() != GLSurfaceView.RENDERMODE_CONTINUOUSLY; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // Checked after the loop, so a timeout shows whether the camera or the view failed to
            // start.
            assertTrue(camera.isLive());
            assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, view.getRenderMode());

            // The screen is taken through pause, stop and destroy in Android's order; after all
            // three the view is back to RENDERMODE_WHEN_DIRTY.
            c.pause().stop().destroy();
            assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        } finally {
            // Runs even when an assertion fails, so the camera's fixed ports are freed for later
            // tests.
            service.destroy();
            camera.stop();
        }
    }
}
