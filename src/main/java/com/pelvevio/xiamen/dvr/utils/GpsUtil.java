/*
 * Reports whether location is switched on; either the GPS or the network provider being enabled
 * counts as on.
 */
package com.pelvevio.xiamen.dvr.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtil {

    public static final boolean isOPen(final Context context) {
        LocationManager locationManager
                = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // gps定位方式
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // 网络定位方式
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Returns true if at least one provider is enabled, and false only when both are off.
        if (gps || network) {
            return true;
        }

        return false;
    }
}
