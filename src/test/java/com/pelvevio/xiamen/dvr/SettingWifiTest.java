/*
 * Drives the Wi-Fi setup screen through broadcasts and shadow system services. It must show the
 * strongest scan result whose SSID carries the camera prefix, and follow new scan results. It
 * refuses a padded short password, and for a valid one adds and enables a quoted WPA
 * configuration. It finishes once the phone's connection moves to that SSID. open prepares all
 * system state before building the activity, then delivers the Wi-Fi-enabled broadcast and idles
 * the main looper so the screen's receivers have run before a test looks.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Wi-Fi setup: finds the strongest TOYOTA_DVR network and joins it with a valid password. */
@RunWith(RobolectricTestRunner.class)
public class SettingWifiTest {

    /**
     * Filled in by open and used by the tests to send broadcasts and to read the networks the
     * screen configured.
     */
    private Application app;
    private WifiManager wm;

    /** The screen opened with location granted and Wi-Fi on, the phone already on HomeNet. */
    private ActivityController<SettingWifiActivity> open() {
        app = RuntimeEnvironment.getApplication();
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wm.setWifiEnabled(true);
        // Levels are in dBm, so less negative is stronger. HomeNet at -30 is the strongest of the
        // three but lacks the camera prefix, so the camera network at -45 must win over the one at
        // -70.
        shadowOf(wm).setScanResults(Arrays.asList(scan("TOYOTA_DVR_A", -70), scan("HomeNet", -30), scan("TOYOTA_DVR_B", -45)));
        MainActivityTest.wifi("HomeNet");
        // Sticky, so a receiver the activity registers later during setup still gets this
        // connectivity state.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        ActivityController<SettingWifiActivity> c = Robolectric.buildActivity(SettingWifiActivity.class).setup();
        // Sent after setup so the activity's registered receiver handles it. The idle then runs
        // whatever that receiver posted.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    @Test
    public void refusesShortPasswordAndJoinsStrongestCamera() {
        SettingWifiActivity a = open().get();
        // The phone is on a network without the camera prefix, so the screen stays open.
        assertFalse("another Wi-Fi is no camera", a.isFinishing());
        assertEquals("TOYOTA_DVR_B", ((TextView) a.findViewById(R.id.wifi_ssid)).getText().toString());
        // A fresh scan adds a camera network at -20, stronger than the current one, and the shown
        // SSID must switch to it.
        shadowOf(wm).setScanResults(Arrays.asList(scan("TOYOTA_DVR_B", -45), scan("TOYOTA_DVR_C", -20)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TOYOTA_DVR_C", ((TextView) a.findViewById(R.id.wifi_ssid)).getText().toString());

        EditText password = a.findViewById(R.id.password);
        // Nine characters with the padding, yet the padding does not make it pass. The password
        // error toast appears and nothing is configured.
        password.setText(" 1234567 ");
        a.findViewById(R.id.btnOK).performClick();
        assertEquals(a.getString(R.string.tip_wifipasserror), ShadowToast.getTextOfLatestToast());
        assertTrue(wm.getConfiguredNetworks().isEmpty());

        // Eight characters are accepted. The configuration holds the SSID and key in double
        // quotes, as WifiConfiguration expects for text values, and the same networkId is the one
        // last enabled.
        password.setText("12345678");
        a.findViewById(R.id.btnOK).performClick();
        WifiConfiguration joined = wm.getConfiguredNetworks().get(0);
        assertEquals("\"TOYOTA_DVR_C\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);

        // Once the phone reports the chosen SSID and a connectivity broadcast arrives, the screen
        // finishes.
        MainActivityTest.wifi("TOYOTA_DVR_C");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void cancelDuringTheWaitShowsNoPasswordErrorLater() {
        ActivityController<SettingWifiActivity> c = open();
        SettingWifiActivity a = c.get();
        ((EditText) a.findViewById(R.id.password)).setText("12345678");
        a.findViewById(R.id.btnOK).performClick();
        // Cancel is pressed during the wait that OK started, and the activity is then destroyed.
        a.findViewById(R.id.btnCancel).performClick();
        c.pause().stop().destroy();
        // Sixteen seconds of looper time let any delayed timeout fire. No password_error toast may
        // have been shown by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertFalse(ShadowToast.showedToast(a.getString(R.string.password_error)));
    }

    private static ScanResult scan(String ssid, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        // Capabilities in the form Android reports for a WPA2 personal network.
        r.capabilities = "[WPA2-PSK-CCMP][ESS]";
        return r;
    }
}
