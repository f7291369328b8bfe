/*
 * Drives SettingWifiActivity through the location permission request. requestPermissions shows up
 * as an activity started for result with ACTION_REQUEST_PERMISSIONS, and answer() sends back the
 * results the platform would. Tests cover a grant, a denial with no rationale, and a rationale
 * dialog followed by a denial. They check Wi-Fi state, toasts, finishing and the app-settings
 * intent. setUp turns Wi-Fi off, so Wi-Fi can only come on through the screen after a grant.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The permission request the screens make before they load anything, seen through the Wi-Fi
 * setup screen: it asks for the location permission and only switches Wi-Fi on once it is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    /**
     * Only coarse location is requested, as the first test's array check requires.
     */
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private Application app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Starts with Wi-Fi off so that enabling it can be observed.
        wifi.setWifiEnabled(false);
    }

    @Test
    public void grantedLocationSwitchesWifiOn() {
        // setup() runs create, start and resume, and the permission request is already started by
        // the time it returns.
        SettingWifiActivity a = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        assertArrayEquals(new String[]{LOCATION},
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // No Wi-Fi before the answer arrives.
        assertFalse(wifi.isWifiEnabled());

        answer(a, request, PackageManager.PERMISSION_GRANTED);
        assertTrue(wifi.isWifiEnabled());
        // A grant keeps the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void alwaysDeniedClosesScreenAndOffersAppSettings() {
        SettingWifiActivity a = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        // With no rationale flag set, a denial makes the screen show the refusal toast, finish,
        // and offer an alert dialog.
        answer(a, shadowOf(a).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);
        assertEquals(a.getString(R.string.refused_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(wifi.isWifiEnabled());

        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the click before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + a.getPackageName(), settings.intent.getDataString());
        // The settings screen opens for result with request code 300 and a package: URI naming
        // this app.
        assertEquals(300, settings.requestCode);
    }

    @Test
    public void rationaleAsksFirstAndDenialWithoutNeverAgainOffersNoSettings() {
        // Set before the screen is built, so its first check already sees the rationale flag.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        SettingWifiActivity a = Robolectric.buildActivity(SettingWifiActivity.class).setup().get();
        // No request is started until the rationale dialog's positive button is pressed.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rationale.isShowing());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(a, shadowOf(a).getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);
        assertTrue(a.isFinishing());
        // The rationale is still the latest alert dialog, so a denial after a rationale shows no
        // settings dialog.
        assertSame(rationale, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The platform's answer: the permissions' new state, then the result to the requester. */
    private void answer(Activity a, IntentForResult request, int result) {
        // The names come from the request itself, so the answer fits whatever the screen asked
        // for.
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Permission state is updated before the result is delivered, so a permission check in the
        // result handler sees the grant.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(names);
        }
        // Delivers RESULT_OK with the name and result arrays of equal length, one result per
        // requested name.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
