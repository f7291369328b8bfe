/*
 * Checks which bundled HTML manual HelpActivity loads for each camera kind. It also checks that
 * the Q&A tab swaps the page and that the loading dialog closes once the page finishes. The camera
 * kind comes from BaseApplication's isAmba flag, and for STK the page also depends on the
 * isp.version.flag preference. webView() takes the WebView as the first child of frame_webview.
 */
package com.pelvevio.xiamen.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;

import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Help: the manual page for the camera kind, the Q&A tab; the X5 WebView runs on the system WebView. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void showsAmbaManualThenQuestions() throws Exception {
        // Set before the activity is built, because the page is chosen during setup.
        BaseApplication.getIntance().setIsAmba(true);
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = webView(a);
        assertEquals("file:///android_asset/help_262b.html", web.getUrl());
        // A dialog stays up while the page loads.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.findViewById(R.id.answering_question).performClick();
        assertEquals("file:///android_asset/answer_question.html", web.getUrl());
        // Opening and closing the asset proves a page with that name is packaged; open throws if
        // it is not.
        a.getAssets().open("answer_question.html").close();
        android.webkit.WebView system = (android.webkit.WebView) web.getView();
        // Robolectric loads no page, so onPageFinished is called by hand on the system WebView's
        // client, and that closes the loading dialog.
        shadowOf(system).getWebViewClient().onPageFinished(system, web.getUrl());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void stkManualFollowsIspVersion() throws Exception {
        BaseApplication.getIntance().setIsAmba(false);
        // With the Amba flag off and this version string, the activity chooses help_281b.html.
        PrefUtils.setString(RuntimeEnvironment.getApplication(), "isp.version.flag", "1.24r3");
        HelpActivity a = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("file:///android_asset/help_281b.html", webView(a).getUrl());
        // Confirms that the chosen page exists among the assets.
        a.getAssets().open("help_281b.html").close();
    }

    private static WebView webView(HelpActivity a) {
        return (WebView) ((FrameLayout) a.findViewById(R.id.frame_webview)).getChildAt(0);
    }
}
