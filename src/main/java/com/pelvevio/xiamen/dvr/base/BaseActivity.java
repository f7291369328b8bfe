package com.pelvevio.xiamen.dvr.base;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the app's screens: each registers with AppManager while it exists.
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }
}
