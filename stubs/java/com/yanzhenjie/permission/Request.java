// Stand-in for AndPermission 1.1's permission request (see AndPermission): the
// fluent builder AndPermission.with(Activity) returns. start() checks each permission with the
// platform, asks the activity for the missing ones through a headless RequestFragment, and reports
// the outcome to the PermissionListener.
package com.yanzhenjie.permission;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request implements Rationale {

    private Activity activity;
    private int requestCode;
    private String[] permissions;
    private PermissionListener listener;
    private RationaleListener rationaleListener;

    Request(Activity activity) {
        this.activity = activity;
    }

    public Request requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Request permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Request callback(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Request rationale(RationaleListener rationaleListener) {
        this.rationaleListener = rationaleListener;
        return this;
    }

    /** Reports at once when all are granted; otherwise explains first if the platform says so. */
    public void start() {
        List<String> denied = denied();
        if (denied.isEmpty()) {
            onResult();
            return;
        }
        if (rationaleListener != null) {
            for (String permission : denied) {
                if (activity.shouldShowRequestPermissionRationale(permission)) {
                    rationaleListener.showRequestPermissionRationale(requestCode, this);
                    return;
                }
            }
        }
        resume();
    }

    @Override
    public void resume() {
        List<String> denied = denied();
        RequestFragment.request(activity, this, denied.toArray(new String[denied.size()]), requestCode);
    }

    @Override
    public void cancel() {
        onResult();
    }

    /** Called when the platform has answered: succeeds only if every permission is now granted. */
    void onResult() {
        List<String> denied = denied();
        if (denied.isEmpty()) {
            listener.onSucceed(requestCode, Arrays.asList(permissions));
        } else {
            listener.onFailed(requestCode, denied);
        }
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!AndPermission.isGranted(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
