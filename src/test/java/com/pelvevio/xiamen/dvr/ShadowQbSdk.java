// Stand-in for the X5 core service under Robolectric: see the class comment.
package com.pelvevio.xiamen.dvr;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the X5 core service under Robolectric (registered in robolectric.properties):
 * initX5Environment would fetch the X5 core's config and core from Tencent's servers, which this
 * machine cannot reach. It reports at once that no X5 core is there, so the app's WebViews use
 * the system WebView, as the SDK does when it has no core.
 */
@Implements(QbSdk.class)
public class ShadowQbSdk {

    @Implementation
    protected static void initX5Environment(Context context, QbSdk.PreInitCallback callback) {
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
