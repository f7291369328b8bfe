// Part of the AndPermission 1.1 stand-in (see AndPermission): a headless
// fragment that asks the platform for permissions on its activity's behalf and receives the
// answer, since the app's activities do not forward onRequestPermissionsResult themselves.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class RequestFragment extends Fragment {

    private static final String TAG = "AndPermission";

    private Request request;

    static void request(Activity activity, Request request, String[] permissions, int requestCode) {
        RequestFragment fragment = new RequestFragment();
        fragment.request = request;
        FragmentManager manager = activity.getFragmentManager();
        manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        manager.executePendingTransactions();
        fragment.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        // A fragment the platform restored after a restart has no request to answer.
        if (request != null) {
            request.onResult();
        }
    }
}
