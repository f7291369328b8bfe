/*
 * Shows bundled help pages from the app's assets in a WebView that is built in code and placed
 * into a frame layout. onCreate creates the loading dialog, then the header and radio group, then
 * the WebView, and only after that loads the first page, because loadurl needs both mWebView and
 * the dialog. Every load goes through loadurl, which shows the dialog, and the WebViewClient's
 * onPageFinished hides it again. The instructions page is picked from the application's Amba flag
 * or else from a stored version string, while the other radio option loads a fixed question page.
 * The lifecycle callbacks pass pause and resume on to the WebView and tear it down in onDestroy.
 */
package com.pelvevio.xiamen.dvr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;

public class HelpActivity extends BaseActivity{

    private static final String TAG= HelpActivity.class.getSimpleName();

    private LinearLayout left_layout;

    private Context mContext;

    private TextView title;

    private FrameLayout frameLayout;

    private WebView mWebView;



    private RadioGroup fileRadioGroup;

     /**
      * Default instructions page, used when the app is not Amba and the stored version string
      * matches neither special value.
      */
     private static final String Url= "file:///android_asset/help.html";

    private static final String Url_485="file:///android_asset/help_485b.html";
    private static final String Url_281="file:///android_asset/help_281b.html";
    private static final String Url_262="file:///android_asset/help_262b.html";

    private static final String ANSWERING_QUESTION= "file:///android_asset/answer_question.html";
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mContext=this;
        // The dialog must exist before the first loadurl call, since loadurl shows it and
        // onPageFinished dismisses it.
        mLoadingDialog=new LoadingDialog(mContext,getResources().getString(R.string.load_ing));
        mLoadingDialog.setCanceledOnTouchOutside(true);

        initView();

        initWebView();

        // Amba builds always get Url_262. Otherwise the stored "isp.version.flag" value picks the
        // page, and an unset value reads as "1.24r1", which falls through to Url. For example, a
        // stored "1.24r3" loads Url_281.
        if (BaseApplication.getIntance().getIsAmba()) {
            loadurl(mWebView, Url_262);
        }else {
            String isp_version= PrefUtils.getString(mContext,"isp.version.flag","1.24r1");
            LogUtils.e(TAG,"isp_version=="+isp_version);
            if (isp_version.equals("1.24r2")) {
                loadurl(mWebView,Url_485);
            }else if (isp_version.equals("1.24r3")) {
                loadurl(mWebView,Url_281);
            }else {
                loadurl(mWebView, Url);
            }

         }

    }

    private void initView() {
        title=(TextView)findViewById(R.id.title);
        title.setText(getResources().getString(R.string.main_footer_help));
        left_layout=(LinearLayout)findViewById(R.id.left_layout);
        left_layout.setVisibility(View.VISIBLE);
        left_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        frameLayout=(FrameLayout)findViewById(R.id.frame_webview);

        fileRadioGroup=(RadioGroup)findViewById(R.id.fileRadioGroup);
        // Repeats the page choice from onCreate when the instructions option is checked. The
        // preference is read again on each switch, so a changed value takes effect the next time.
        fileRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                if (checkedId == R.id.instructions) {
                    if (BaseApplication.getIntance().getIsAmba()) {
                        loadurl(mWebView,Url_262);
                    }else {
                        String isp_version= PrefUtils.getString(mContext,"isp.version.flag","1.24r1");
                        LogUtils.e(TAG,"isp_version=="+isp_version);
                        if (isp_version.equals("1.24r2")) {
                            loadurl(mWebView,Url_485);
                        }else if (isp_version.equals("1.24r3")) {
                            loadurl(mWebView,Url_281);
                        }else {
                            loadurl(mWebView, Url);
                        }

                    }

                } else if (checkedId == R.id.answering_question) {
                    loadurl(mWebView, ANSWERING_QUESTION);
                }
            }
        });
    }

    private void initWebView() {
        // Created in code rather than taken from the layout, then added into frame_webview at the
        // end of this method.
        mWebView =new WebView(this);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient(){
            // Loads every link inside this same WebView and returns true, so navigation never
            // leaves the screen.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 凡是在wap页面里加载链接都不会使用系统的浏览器 

                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {

            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mLoadingDialog!=null&&mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });


        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);                                 //将图片调整到适合webview的大小
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  //支持内容重新布局
        settings.setDefaultTextEncodingName("utf-8");                       //支持中文编码
        settings.setNeedInitialFocus(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);                       //支持自动加载图片
        // LOAD_NO_CACHE makes each load read the asset again instead of a cached copy.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Clears the frame first so the new WebView is its only child.
        frameLayout.removeAllViews();
        frameLayout.addView(mWebView);

    }

    /**
     * Starts the load and then shows the dialog. Nothing here hides it; onPageFinished does that.
     */
    private void loadurl(WebView view,String url){
          view.loadUrl(url);
        if (mLoadingDialog!=null) {
            mLoadingDialog.show();
        }
      }

    @Override
     protected void onResume() {

        super.onResume();

        // The null check matters because onDestroy sets mWebView to null.
        if (mWebView!=null) {
            mWebView.onResume();
         }
       }


    @Override
    protected void onPause() {
        super.onPause();

        if (mWebView!=null) {
            mWebView.onPause();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (BaseApplication.getIntance().getIsAmba()) {
            LogUtils.e(TAG, "onStop---------------------------------------------------------------");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView's data is cleared, then it is detached from the frame, destroyed and nulled,
        // so later lifecycle calls skip it.
        if (mWebView!=null) {
            mWebView.clearCache(true);
            mWebView.clearFormData();
            mWebView.clearHistory();
            mWebView.clearMatches();

            frameLayout.removeView(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
        // Dismissed here so the dialog does not outlive the activity's window.
        if (mLoadingDialog!=null&&mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
