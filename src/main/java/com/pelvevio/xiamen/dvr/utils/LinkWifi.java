package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi state and joining a network, read from WifiManager and ConnectivityManager.
 */
public class LinkWifi {

    /** getNetWorkState: no network, mobile data, Wi-Fi. */
    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;

    private Context mContext;
    private WifiManager wifiManager;

    public LinkWifi(Context context) {
        mContext = context;
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * True while the phone is connected to a Wi-Fi network.
     */
    public boolean isWifiConn() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /**
     * SSID of the saved network the phone is connected to, found by the connection's network id;
     * the connection's own SSID when no saved network has that id.
     */
    public String getSSIDByNetWorkId() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == wifiInfo.getNetworkId()) {
                    return config.SSID;
                }
            }
        }
        return wifiInfo.getSSID();
    }

    /**
     * The active network: NETWORK_WIFI, NETWORK_MOBILE or NETWORK_NONE.
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_MOBILE;
            }
        }
        return NETWORK_NONE;
    }

    /**
     * True when Wi-Fi is switched on.
     */
    public boolean checkWifiState() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Saves a network for the scan result with the password (WEP, WPA/WPA2 or open, as the scan
     * result says), replacing a saved one of the same SSID, and returns its network id (-1 on
     * failure).
     */
    public int CreateWifiInfo2(ScanResult wifiInfo, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + wifiInfo.SSID + "\"";
        WifiConfiguration tempConfig = IsExsits(wifiInfo.SSID);
        if (tempConfig != null) {
            wifiManager.removeNetwork(tempConfig.networkId);
        }
        if (wifiInfo.capabilities.contains("WEP")) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else if (wifiInfo.capabilities.contains("PSK")) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return wifiManager.addNetwork(config);
    }

    /**
     * Connects to the saved network with this id, leaving the others.
     */
    public boolean ConnectToNetID(int netID) {
        return wifiManager.enableNetwork(netID, true);
    }

    /**
     * The saved network with this SSID, or null.
     */
    public WifiConfiguration IsExsits(String SSID) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (("\"" + SSID + "\"").equals(config.SSID)) {
                    return config;
                }
            }
        }
        return null;
    }
}
