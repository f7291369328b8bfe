package com.eltavo.stkcamviewer;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The Wi-Fi connection the phone holds, read from WifiManager when refreshState is called.
 */
public class WifiAdmin {

    private WifiManager mWifiManager;
    private WifiInfo mWifiInfo;

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    public void refreshState() {
        mWifiInfo = mWifiManager.getConnectionInfo();
    }

    /**
     * SSID of the connection, or null when there is none.
     */
    public String getSSID() {
        return (mWifiInfo == null) ? null : mWifiInfo.getSSID();
    }

    /**
     * The phone's IPv4 address on the connection (0 when it has none).
     */
    public int getIpAddress() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }
}
