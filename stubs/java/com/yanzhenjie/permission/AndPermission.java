// Stand-in for AndPermission 1.1's com.yanzhenjie.permission.AndPermission (the served 1.1.2 has no
// defaultSettingDialog taking the DisplayMetrics the app passes): the entry point for permission
// requests, the rationale dialog, the "always denied" check and the dialog leading to the app's
// system settings page.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import java.util.List;

public class AndPermission {

    public static Request with(Activity activity) {
        return new Request(activity);
    }

    /** Asks whether to go on: the positive button resumes the request, the negative one cancels it. */
    public static AlertDialog rationaleDialog(Context context, final Rationale rationale) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle("Permission request")
                .setMessage("The app needs this permission to go on. Allow it in the next step.")
                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.resume();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rationale.cancel();
                    }
                })
                .create();
    }

    /** True when a permission is denied and the platform will no longer ask the user for it. */
    public static boolean hasAlwaysDeniedPermission(Activity activity, List<String> deniedPermissions) {
        for (String permission : deniedPermissions) {
            if (!isGranted(activity, permission) && !activity.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offers the app's system settings page, opened for a result with requestCode. The dialog
     * keeps the platform's own width, so the display metrics are not needed here.
     */
    public static AlertDialog defaultSettingDialog(final Activity activity, final int requestCode, DisplayMetrics dm) {
        return new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("Permission denied")
                .setMessage("A permission the app needs was denied. Allow it in the app's settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }

    static boolean isGranted(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
