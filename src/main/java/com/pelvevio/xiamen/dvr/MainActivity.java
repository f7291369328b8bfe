/*
 * Runs the main screen of a Wi-Fi camera viewer that drives one of two camera back ends, chosen by
 * the application-wide getIsAmba flag. The STK path pushes raw frames into VideoView, and the Amba
 * path opens a command-channel session and renders the live stream in AmbaStreamView. onCreate
 * shows the consent prompt, asks for location permission and GPS, builds the portrait views and
 * binds ReceivedDvrDataService. After the bind, service callbacks and channel events are handled
 * here, and a self-rescheduling handler message refreshes the clock every second and follows the
 * Wi-Fi SSID to start or tear down the camera link. After wifiDone a one-second TimeCount keeps
 * the Amba path if the command channel answered and otherwise switches to STK. Button handlers
 * check link, SD and other-client state before sending commands. Fields such as recstate,
 * mSessionId, isOtherConnexted and the shared dialog references link these callbacks together.
 */
package com.pelvevio.xiamen.dvr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brisavio.remotecamera.connectivity.IChannelListener;
import com.brisavio.streamview.AmbaStreamView;
import com.eltavo.stkcamviewer.ListFileActivity;
import com.eltavo.stkcamviewer.VideoView;
import com.pelvevio.xiamen.dvr.base.AppManager;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.GpsUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;
import com.pelvevio.xiamen.dvr.utils.StringUtils;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    public static long g_noFrameCount_global = 0L;
    /**
     * Wi-Fi helper read by getWifiCon and by every handler tick for the connection state and the
     * current SSID.
     */
    private LinkWifi linkWifi;
    private ConnectivityManager manager;
    private WifiManager wifiManager = null;
    private TextView wifi_status;
    /**
     * Placeholders shown instead of the stream when there is no camera link. The portrait layout
     * holds no_data_layout and the landscape layout holds no_data_layout_land, so code that
     * reveals a placeholder checks the requested orientation first to pick the one that exists on
     * screen.
     */
    private ImageView no_data_layout, no_data_layout_land;
    private ImageView setting_volume;
    private ImageView scroll_full, urgent_record_vertical, take_photo_vertical, local_file, tf_file;
    private TextView real_time;
    /**
     * Set by the first back press and cleared 2000 ms later by a Timer task. A second back press
     * while it is still set leaves the app.
     */
    private boolean isExit = false;
    private LinearLayout left_layout, right_layout, lock_layout, urgent_record_landspace, setting_volume_land, take_photo_landspace, local_video_landspace, sd_file_landspace;
    private RelativeLayout show_layout, screen_full_layout, tip_layout;
    private TextView resolution_status;
    private Context mContext;
    /**
     * Guards doUnbindService so unbindService runs once per bind, even though both onDestroy and
     * the double-back exit call it.
     */
    private boolean mIsBound = false;
    private static final int VIDEOVIEW_COLOR_ON = 0xff;
    private String Thumanailpath = Environment.getExternalStorageDirectory() + "/ThumbnailImage/";
    /**
     * Set by onActivityResult when the STK file list (request code 3) returns. onActivityResult
     * runs before onResume, so the following onResume sees it, skips its own restart of the
     * receive thread and video source, and clears it again.
     */
    private boolean isBackFromFileListActivity = false;
    /**
     * Debounce timestamps for the STK branches of the mute, photo and urgent-record buttons. A tap
     * within 800 ms of the last handled tap is ignored.
     */
    private long volumeLastClickTime = 0;
    private long takePhotoLastClickTime = 0;
    private long urgentRecordLastClickTime = 0;
    /**
     * Last recording state pushed by the service through getRecstate. The STK button handlers
     * refuse 3, 7 and 8 with their own toasts, and mute also refuses 5. The start value 6 passes
     * all of those checks.
     */
    private int recstate = 6;
    /**
     * Screen metrics read once in onCreate. Every dialog in this class sizes its window as a
     * fraction of these pixels, so they must be filled before the first dialog opens.
     */
    private DisplayMetrics dm;
    /**
     * One loading-dialog reference shared by the mute toggle and the SD format flow. The reply
     * callbacks that end those actions (showAudioStatusImage, showAudioFaile, fmtSDTip and the
     * micphone GET_SETTING reply) close whatever dialog this field holds at that moment.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * Assigned in onServiceConnected and set to null in onServiceDisconnected. It is null until
     * the bind completes, so callers test it before use.
     */
    private ReceivedDvrDataService mReceivedDvrDataService;
    /**
     * GL view for the Amba live stream. It is looked up again on each layout rebuild, so after a
     * rotation it refers to the view inside the new layout.
     */
    private AmbaStreamView mAmbaStreamView;
    /**
     * STK frame view. Its gVideoBuffer receives frames from setVideoBuffer while holding its
     * vLock.
     */
    public VideoView videoView;
    /**
     * Shared by the SD-card tip, the Amba tip and both network tip dialogs. Opening any of them
     * overwrites this reference, so dismissMcardStatusDialog and each OK button act on whichever
     * dialog was opened last.
     */
    private AlertDialog dialog;
    private String mGetFileName;
    private boolean mIsPreview;
    String path = IntenetUrl.HOST_PATH_RTSP + "/live";
    /**
     * Id from the last Amba start-session or stop-session reply. A value above 0 marks an open
     * session, and the tick loop reads it to choose between starting Amba and stopping the stream.
     * It is reset to 0 on link loss, in onDestroy and on exit.
     */
    private int mSessionId = 0;

    /**
     * Shows the policy text from the asset yszc.txt in a dialog of 80% of the screen in each
     * direction. Integer math multiplies before dividing, so a 1080 x 2340 screen gives 864 x 1872
     * px.
     */
    private void showPolicyDialog() {
        String policyText = initAssets("yszc.txt");
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_xieyi_yinsi_style, null);
        TextView showTitle = (TextView) v.findViewById(R.id.tv_title);
        showTitle.setText(getResources().getString(R.string.zhengce));
        TextView showContent = (TextView) v.findViewById(R.id.tv_content);
        showContent.setText(policyText);
        ImageView closebtn = v.findViewById(R.id.close_dialog);
        closebtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button is safe to tap after an outside touch has already closed the
                // dialog, because isShowing is checked first.
                if (polictDialog != null && polictDialog.isShowing()) {
                    polictDialog.dismiss();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setView(v);
        polictDialog = builder.create();
        polictDialog.show();
        polictDialog.setCanceledOnTouchOutside(true);
        // The size is applied after show(), through the window's layout attributes, so the view's
        // own size does not decide the dialog size.
        android.view.WindowManager.LayoutParams params = polictDialog.getWindow().getAttributes();
        params.width = dm.widthPixels * 8 / 10;
        params.height = dm.heightPixels * 8 / 10;
        polictDialog.getWindow().setAttributes(params);
    }


    /**
     * First-run consent prompt. OK stores start_policy = true, so onCreate stops showing it.
     * Cancel and outside touches only close it, so the prompt returns on the next launch. The
     * policy link opens showPolicyDialog on top of it.
     */
    private void showIsAgreePolicyDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_policy_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        TextView xieyi = v.findViewById(R.id.tv_xieyi);
        xieyi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showPolicyDialog();
            }
        });
        showtitle.setText(R.string.policy_app_text);
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // This preference is the only thing onCreate reads to decide whether to show the
                // prompt again.
                PrefUtils.setBoolean(mContext, "start_policy", true);
                if (AgreePolictDialog != null) {
                    AgreePolictDialog.dismiss();
                }
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AgreePolictDialog != null) {
                    AgreePolictDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(v);
        AgreePolictDialog = builder.create();
        AgreePolictDialog.show();
        AgreePolictDialog.setCanceledOnTouchOutside(true);
        android.view.WindowManager.LayoutParams params = AgreePolictDialog.getWindow().getAttributes();
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.heightPixels * 8 / 10;
        AgreePolictDialog.getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.e(TAG, "onCreate");
        mContext = this;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);

        // Stays false until the user presses OK in the consent prompt.
        boolean isAgree = PrefUtils.getBoolean(mContext, "start_policy", false);
        LogUtils.e(TAG, "onCreate------------------------start_policy==" + isAgree);
        if (!isAgree) {
            showIsAgreePolicyDialog();
        }

        PrefUtils.setBoolean(mContext, "is_first_start", false);
        // Runtime location permission and the GPS prompt are requested only from API 23 (M) on.
        // Older systems skip both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestP();
            if (!GpsUtil.isOPen(mContext)) {
                openGPS();
            }
        }

        linkWifi = new LinkWifi(mContext);
        // The system services come from the application context, so they are not tied to this
        // activity instance.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        manager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // initView needs linkWifi only indirectly, but it must run before doBindService so the
        // service callbacks find the views.
        initView();
        doBindService();
    }

    /**
     * Binds the portrait layout activity_main. It looks up each view, loads its image through
     * showImageDrawable and attaches the shared click listeners. Only the stream view for the
     * current path is made visible, and the other one is hidden only if an earlier call already
     * stored a reference to it.
     */
    private void initView() {
        show_layout = (RelativeLayout) findViewById(R.id.show_layout);
        right_layout = (LinearLayout) findViewById(R.id.right_layout);
        right_layout.setOnClickListener(onHelpBtnClick);
        left_layout = (LinearLayout) findViewById(R.id.left_layout);
        left_layout.setOnClickListener(onSettingBtnClick);
        real_time = (TextView) findViewById(R.id.real_time);
        setting_volume = (ImageView) findViewById(R.id.setting_volume);
        // The mute icon starts as the muted image. The real state is applied later, from the
        // preference or from the camera reply.
        showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
        setting_volume.setOnClickListener(onMuteBtnClick);
        if (BaseApplication.getIntance().getIsAmba()) {
            if (null != videoView) {
                videoView.setVisibility(View.GONE);
            }
            mAmbaStreamView = (AmbaStreamView) findViewById(R.id.ambaView);
            mAmbaStreamView.setVisibility(View.VISIBLE);
            mAmbaStreamView.setEGLContextClientVersion(2);//设置GLSurfaceView的OpenGL ES上下文客户端的版本
            // RENDERMODE_WHEN_DIRTY redraws only when a render is requested, so the GL view stays
            // idle until the stream pushes frames.
            mAmbaStreamView.setRendererDensity(dm.density);
            mAmbaStreamView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            amba_app_status = (ImageView) findViewById(R.id.amba_app_status);
            amba_app_status.setVisibility(View.VISIBLE);
            // The recording indicator blinks through the shared flicker animation until a status
            // reply swaps its image.
            setFlickerAnumation(amba_app_status);
        } else {
            if (null != mAmbaStreamView) {
                mAmbaStreamView.setVisibility(View.GONE);
            }
            videoView = (VideoView) findViewById(R.id.videoView);
            // The holder gets a transparent pixel format, in line with the translucent window
            // format set in onCreate.
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            videoView.setVisibility(View.VISIBLE);
        }
        no_data_layout = (ImageView) findViewById(R.id.no_data_layout);
        showImageDrawable(R.drawable.home_background, no_data_layout);
        no_data_layout.setOnClickListener(onSettingWifiBtnClick);
        wifi_status = (TextView) findViewById(R.id.wifi_status);
        resolution_status = (TextView) findViewById(R.id.resolution_status);
        scroll_full = (ImageView) findViewById(R.id.scroll_full);
        showImageDrawable(R.drawable.screen_full, scroll_full);
        scroll_full.setOnClickListener(onScroolFullBtnClick);
        urgent_record_vertical = (ImageView) findViewById(R.id.urgent_record_vertical);
        showImageDrawable(R.drawable.urgent_record_vertical, urgent_record_vertical);
        urgent_record_vertical.setOnClickListener(onUrgentRecordBtnClick);
        take_photo_vertical = (ImageView) findViewById(R.id.take_photo_vertical);
        showImageDrawable(R.drawable.take_photo_vertical, take_photo_vertical);
        take_photo_vertical.setOnClickListener(onTakePhotoBtnClick);
        local_file = (ImageView) findViewById(R.id.local_file);
        showImageDrawable(R.drawable.local_video, local_file);
        local_file.setOnClickListener(onLocalFileBtnClick);
        tf_file = (ImageView) findViewById(R.id.tf_file);
        showImageDrawable(R.drawable.sdcard, tf_file);
        tf_file.setOnClickListener(onListFileBtnClick);
    }


    /**
     * Rebuilds the portrait layout after onConfigurationChanged has called
     * setContentView(activity_main). Each setContentView creates new view objects, so every
     * reference and listener is bound again here in the same way initView does it.
     */
    private void initPortView() {
        show_layout = (RelativeLayout) findViewById(R.id.show_layout);
        right_layout = (LinearLayout) findViewById(R.id.right_layout);
        right_layout.setOnClickListener(onHelpBtnClick);
        left_layout = (LinearLayout) findViewById(R.id.left_layout);
        left_layout.setOnClickListener(onSettingBtnClick);
        real_time = (TextView) findViewById(R.id.real_time);

        setting_volume = (ImageView) findViewById(R.id.setting_volume);
        showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
        setting_volume.setOnClickListener(onMuteBtnClick);
        if (BaseApplication.getIntance().getIsAmba()) {
            if (null != videoView) {
                videoView.setVisibility(View.GONE);
            }

            mAmbaStreamView = (AmbaStreamView) findViewById(R.id.ambaView);
            mAmbaStreamView.setVisibility(View.VISIBLE);
            // GL settings must be applied to this fresh view before its first start().
            mAmbaStreamView.setEGLContextClientVersion(2);
            mAmbaStreamView.setRendererDensity(dm.density);
            mAmbaStreamView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            amba_app_status = (ImageView) findViewById(R.id.amba_app_status);
            amba_app_status.setVisibility(View.VISIBLE);
            setFlickerAnumation(amba_app_status);
        } else {
            if (null != mAmbaStreamView) {
                mAmbaStreamView.setVisibility(View.GONE);
            }

            videoView = (VideoView) findViewById(R.id.videoView);
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            videoView.setVisibility(View.VISIBLE);
        }
        no_data_layout = (ImageView) findViewById(R.id.no_data_layout);
        showImageDrawable(R.drawable.home_background, no_data_layout);
        no_data_layout.setOnClickListener(onSettingWifiBtnClick);
        wifi_status = (TextView) findViewById(R.id.wifi_status);
        resolution_status = (TextView) findViewById(R.id.resolution_status);
        scroll_full = (ImageView) findViewById(R.id.scroll_full);
        showImageDrawable(R.drawable.screen_full, scroll_full);
        scroll_full.setOnClickListener(onScroolFullBtnClick);
        urgent_record_vertical = (ImageView) findViewById(R.id.urgent_record_vertical);
        showImageDrawable(R.drawable.urgent_record_vertical, urgent_record_vertical);
        urgent_record_vertical.setOnClickListener(onUrgentRecordBtnClick);
        take_photo_vertical = (ImageView) findViewById(R.id.take_photo_vertical);
        showImageDrawable(R.drawable.take_photo_vertical, take_photo_vertical);
        take_photo_vertical.setOnClickListener(onTakePhotoBtnClick);
        local_file = (ImageView) findViewById(R.id.local_file);
        showImageDrawable(R.drawable.local_video, local_file);
        local_file.setOnClickListener(onLocalFileBtnClick);
        tf_file = (ImageView) findViewById(R.id.tf_file);
        showImageDrawable(R.drawable.sdcard, tf_file);
        tf_file.setOnClickListener(onListFileBtnClick);

        // The views are new after setContentView, so on the camera Wi-Fi the stream view is shown
        // in place of the placeholder and started again.
        if (BaseApplication.getIntance().getIsAmba()) {
            if (getWifiCon()) {
                show_layout.setVisibility(View.VISIBLE);
                no_data_layout.setVisibility(View.GONE);
                if (null != mAmbaStreamView) {
                    mAmbaStreamView.start();
                }
            }
        }
    }

    /**
     * Binds the landscape layout activity_scrool_full_amba for the Amba path. It loads the
     * tool-bar slide animations, wires the landscape buttons to the same listeners as portrait,
     * and adds the lock button and the tap area that toggles the bars. The mute control is split:
     * the LinearLayout setting_volume_land takes the tap, and its inner ImageView is stored in
     * setting_volume, so code that swaps the mute icon works on either layout.
     */
    private void initLandView() {
        // The animations are loaded first so that the bars can slide out when the auto-hide queued
        // at the end of this method fires.
        initToolsAnimation();
        if (BaseApplication.getIntance().getIsAmba()) {
            if (null != videoView) {
                videoView.setVisibility(View.GONE);
            }
            mAmbaStreamView = (AmbaStreamView) findViewById(R.id.ambaView);
            mAmbaStreamView.setVisibility(View.VISIBLE);
            mAmbaStreamView.setEGLContextClientVersion(2);
            mAmbaStreamView.setRendererDensity(dm.density);
            mAmbaStreamView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            amba_app_status = (ImageView) findViewById(R.id.amba_app_status);
            amba_app_status.setVisibility(View.VISIBLE);
            // The status image starts blank (temp) and blinks until an app-status or SD-status
            // reply sets the real image.
            amba_app_status.setImageResource(R.drawable.temp);
            setFlickerAnumation(amba_app_status);
        } else {
            if (null != mAmbaStreamView) {
                mAmbaStreamView.setVisibility(View.GONE);
            }
            videoView = (VideoView) findViewById(R.id.videoView);
            videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            videoView.setVisibility(View.VISIBLE);
        }
        no_data_layout_land = (ImageView) findViewById(R.id.no_data_layout_land);
        showImageDrawable(R.drawable.home_background, no_data_layout_land);

        left_layout = (LinearLayout) findViewById(R.id.left_layout);
        // In landscape the left area flips the requested orientation instead of opening settings
        // as it does in portrait.
        left_layout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other requested orientation, such as unspecified, leaves the tap
                // without effect.
                if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
        real_time = (TextView) findViewById(R.id.real_time);
        // The landscape layout uses other ids for these texts, but they go into the same fields,
        // so resolution and Wi-Fi updates reach whichever layout is current.
        resolution_status = (TextView) findViewById(R.id.resolution_mode);
        wifi_status = (TextView) findViewById(R.id.wifi_statues);

        lock_layout = (LinearLayout) findViewById(R.id.lock_layout);
        // The lock freezes the tool bars; see onLockLayoutBtnClick.
        lock_layout.setOnClickListener(onLockLayoutBtnClick);
        lock_layout_image = (ImageView) findViewById(R.id.lock_layout_image);
        showImageDrawable(R.drawable.unlock, lock_layout_image);

        urgent_record_landspace = (LinearLayout) findViewById(R.id.urgent_record_landspace);
        urgent_record_landspace.setOnClickListener(onUrgentRecordBtnClick);
        urgent_record_landspace_image = (ImageView) findViewById(R.id.urgent_record_landspace_image);
        showImageDrawable(R.drawable.urgent_record_land, urgent_record_landspace_image);
        setting_volume_land = (LinearLayout) findViewById(R.id.setting_volume);
        setting_volume_land.setOnClickListener(onMuteBtnClick);
        setting_volume = (ImageView) findViewById(R.id.setting_volume_image);
        showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);

        take_photo_landspace = (LinearLayout) findViewById(R.id.take_photo_landspace);
        take_photo_landspace.setOnClickListener(onTakePhotoBtnClick);
        take_photo_landspace_image = (ImageView) findViewById(R.id.take_photo_landspace_image);
        showImageDrawable(R.drawable.take_photo_land, take_photo_landspace_image);

        local_video_landspace = (LinearLayout) findViewById(R.id.local_video_landspace);
        local_video_landspace.setOnClickListener(onLocalFileBtnClick);
        local_video_landspace_image = (ImageView) findViewById(R.id.local_video_landspace_image);
        showImageDrawable(R.drawable.local_video_land, local_video_landspace_image);

        sd_file_landspace = (LinearLayout) findViewById(R.id.sd_file_landspace);
        sd_file_landspace.setOnClickListener(onListFileBtnClick);
        sd_file_landspace_image = (ImageView) findViewById(R.id.sd_file_landspace_image);
        showImageDrawable(R.drawable.sd_card_land, sd_file_landspace_image);

        // tip_layout is the top bar and function_layout the bottom bar. showTool and hideTool
        // slide both of them, and a tap on screen_full_layout toggles them.
        tip_layout = (RelativeLayout) findViewById(R.id.tip_layout);
        function_layout = (LinearLayout) findViewById(R.id.function_layout);
        screen_full_layout = (RelativeLayout) findViewById(R.id.screen_full_layout);
        screen_full_layout.setOnClickListener(onScreenFullBtnClick);
        // Each visit starts unlocked with the bars shown, which hide themselves 4000 ms after the
        // layout is built. A hide left from an earlier visit is dropped.
        isLock = false;
        mToolBarIsShowing = true;
        // The pending hide is removed before a new one is queued, so only one 4000 ms countdown
        // runs per visit.
        myHandler.removeMessages(MSG_HIDE_TOOLBAR);
        myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);

        if (BaseApplication.getIntance().getIsAmba()) {
            if (getWifiCon()) {
                if (null != mAmbaStreamView) {
                    mAmbaStreamView.start();
                }
            }
        }
    }

    /**
     * Slide animations for the landscape bars, loaded by initToolsAnimation and cleared by
     * clearToolsAnimZero in onDestroy. showTool and hideTool skip any that are null, so the bars
     * still change visibility without sliding.
     */
    private Animation mAnimSlideInBottom;
    private Animation mAnimSlideOutBottom;
    private Animation mAnimSlideInTop;
    private Animation mAnimSlideOutTop;
    private LinearLayout function_layout;
    private ImageView lock_layout_image;
    private ImageView urgent_record_landspace_image;
    private ImageView take_photo_landspace_image;
    private ImageView local_video_landspace_image;
    private ImageView sd_file_landspace_image;

    /**
     * Loads fresh animation objects on every landscape rebuild, so animations from the previous
     * layout are not reused.
     */
    public void initToolsAnimation() {
        mAnimSlideOutBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
        mAnimSlideInBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
        mAnimSlideInTop = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
    }


    /**
     * While set, showTool and hideTool return at once, so the bars keep their current state and
     * any auto-hide message that fires has no effect.
     */
    private boolean isLock = false;
    /**
     * Toggles the lock and swaps its icon. On unlock, if both bars are visible, a new 4000 ms hide
     * is queued, because a hide that fired during the lock did nothing and the bars would
     * otherwise stay up.
     */
    private OnClickListener onLockLayoutBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            isLock = !isLock;
            if (isLock) {
                showImageDrawable(R.drawable.lock, lock_layout_image);
            } else {
                showImageDrawable(R.drawable.unlock, lock_layout_image);
                if (tip_layout != null && function_layout != null) {
                    if (tip_layout.getVisibility() == View.VISIBLE && function_layout.getVisibility() == View.VISIBLE) {
                        myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);
                    }
                }
            }
        }
    };

    /**
     * Drops the four animation references. In onDestroy this runs after the handler's messages are
     * removed, so no queued showTool or hideTool is left to use them.
     */
    private void clearToolsAnimZero() {
        if (mAnimSlideOutBottom != null) {
            mAnimSlideOutBottom = null;
        }
        if (mAnimSlideOutTop != null) {
            mAnimSlideOutTop = null;
        }
        if (mAnimSlideInBottom != null) {
            mAnimSlideInBottom = null;
        }
        if (mAnimSlideInTop != null) {
            mAnimSlideInTop = null;
        }
    }

    /**
     * A tap on the video area toggles the bars according to mToolBarIsShowing. While locked, both
     * calls return without changing anything.
     */
    private OnClickListener onScreenFullBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mToolBarIsShowing) {
                hideTool();
            } else {
                showTool();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "requestCode==" + requestCode + "   resultCode==" + resultCode);
        // 887 is the result of the location settings screen opened through
        // MSG_OPEN_LOCATION_SETTINGS. While GPS is still off the prompt reopens. isInOpenGps is
        // cleared only once GPS is on.
        if (requestCode == REQUEST_LOCATION_SETTINGS) {
            if (!GpsUtil.isOPen(mContext)) {
                openGPS();
            } else {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }
                isInOpenGps = false;
            }
            LogUtils.e(TAG, "requestCode==" + requestCode + "   onActivityResult--------------------isInOpenGps==" + isInOpenGps);
        } else if (!BaseApplication.getIntance().getIsAmba() && !BaseApplication.getIntance().getOkOutOfFileList()) {
            // Request code 3 is the one onListFileBtnClick uses. Returning resumes the STK stream
            // with outOfFile, restores the mute icon from the preference and, when getResLogin is
            // 0, binds the video source again. isBackFromFileListActivity then makes the next
            // onResume skip a second restart.
            if (3 == requestCode) {
                isBackFromFileListActivity = true;
                LogUtils.e(TAG, "onActivityResult里面加载数据");
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.outOfFile();
                    // The preference holds volume.off or volume.on, with volume.off as the
                    // default. Any other value leaves the icon as it is.
                    String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                    if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                        showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
                    } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                        showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
                    }

                    if (BaseApplication.getIntance().getResLogin() == 0) {
                        if (null != videoView) {
                            videoView.setDisplayMode(VideoView.SIZE_BEST_FIT);
                            videoView.setSource();
                        }
                    }
                }
            }
        }
    }


    private OnClickListener onSettingWifiBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };

    /**
     * STK: debounced by 800 ms, and refused when the link is down or recstate is 3, 5, 7 or 8.
     * Otherwise it asks for the opposite of the stored mute preference (openAudio(1) when off,
     * openAudio(0) otherwise) and shows a loading dialog that the audio-status callback closes.
     * Amba: refused when another client holds the camera or the camera Wi-Fi is absent, otherwise
     * it sends the opposite micphone setting.
     */
    private OnClickListener onMuteBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!BaseApplication.getIntance().getIsAmba()) {
                long currentClickTime = System.currentTimeMillis();
                LogUtils.e(TAG, "声音控制11111111");
                // Example: taps at 0, 500 and 900 ms act at 0 and 900 only, because 500 - 0 is not
                // above 800 and 900 - 0 is. The ignored tap at 500 does not move the timestamp,
                // but a refused tap further down does.
                if (currentClickTime - volumeLastClickTime > 800) {
                    LogUtils.e(TAG, "声音控制222222");
                    if (!ReceivedDvrDataService.m_bConnectedOK) {
                        Toast.makeText(mContext, getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_SHORT).show();
                        volumeLastClickTime = currentClickTime;
                        return;
                    }
                    if (recstate == 3) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        volumeLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 5) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_snapping), Toast.LENGTH_SHORT).show();
                        volumeLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 7) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        volumeLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 8) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        volumeLastClickTime = currentClickTime;
                        return;
                    }

                    // The dialog is built before the service check but shown only when the service
                    // is bound. With no service, nothing is sent and no dialog appears.
                    mLoadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.audio_record_switch));
                    mLoadingDialog.setCanceledOnTouchOutside(true);

                    String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                    if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                        if (null != mReceivedDvrDataService) {
                            mReceivedDvrDataService.openAudio(1, false);
                            if (null != mLoadingDialog) {
                                mLoadingDialog.show();
                            }
                        }
                    } else {
                        if (null != mReceivedDvrDataService) {
                            mReceivedDvrDataService.openAudio(0, false);
                            if (null != mLoadingDialog) {
                                mLoadingDialog.show();
                            }
                        }
                    }
                    volumeLastClickTime = currentClickTime;
                }
            } else {
                if (isOtherConnexted) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (getWifiCon()) {
                    mLoadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.audio_record_switch));
                    mLoadingDialog.setCanceledOnTouchOutside(true);

                    // The Amba microphone state is cached in its own preference with the values On
                    // and Off, written by the micphone GET_SETTING reply. Off is assumed when
                    // nothing is stored yet.
                    String on_off_micphone_status = PrefUtils.getString(mContext, "amba.volume.off.on.pref.key", "Off");
                    if ("On".equals(on_off_micphone_status)) {
                        if (null != mReceivedDvrDataService) {
                            mReceivedDvrDataService.setMicphoneStatusset("micphone", "Off");
                            if (null != mLoadingDialog) {
                                mLoadingDialog.show();
                            }
                        }
                    } else {
                        if (null != mReceivedDvrDataService) {
                            mReceivedDvrDataService.setMicphoneStatusset("micphone", "On");
                            if (null != mLoadingDialog) {
                                mLoadingDialog.show();
                            }
                        }
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * STK opens ScroolFullActivity once the link is up. Amba instead flips the requested
     * orientation, and onConfigurationChanged then loads the matching layout. If the requested
     * orientation is neither portrait nor landscape, neither branch matches and the tap does
     * nothing.
     */
    private OnClickListener onScroolFullBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!BaseApplication.getIntance().getIsAmba()) {
                if (!ReceivedDvrDataService.m_bConnectedOK) {
                    Toast.makeText(mContext, getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(mContext, ScroolFullActivity.class);
                startActivity(intent);
            } else {
                if (isOtherConnexted) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (getWifiCon()) {
                    if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation()) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * STK uses the same 800 ms debounce and link check as mute, but recstate 5 is not refused
     * here. Amba reads the SD status string cached in BaseApplication before the other-client
     * flag: fragment and need format share the format tip, and full or any other word lets the
     * command through.
     */
    private OnClickListener onTakePhotoBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtils.e(TAG, "一键拍照1111111");
            if (!BaseApplication.getIntance().getIsAmba()) {
                long currentClickTime = System.currentTimeMillis();
                if (currentClickTime - takePhotoLastClickTime > 800) {
                    LogUtils.e(TAG, "一键拍照22222222");
                    if (!ReceivedDvrDataService.m_bConnectedOK) {
                        Toast.makeText(mContext, getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_SHORT).show();
                        takePhotoLastClickTime = currentClickTime;
                        return;
                    }

                    if (recstate == 3) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        takePhotoLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 7) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        takePhotoLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 8) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        takePhotoLastClickTime = currentClickTime;
                        return;
                    }

                    // The STK result is reported through the service. On Amba the reply comes back
                    // as CMD_CHANNEL_EVENT_TAKE_PHOTO and is shown as a toast in
                    // handleCmdChannelEvent.
                    if (null != mReceivedDvrDataService) {
                        mReceivedDvrDataService.takePhoto();
                    }
                    takePhotoLastClickTime = currentClickTime;
                }
            } else {
                if (getWifiCon()) {
                    if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "no card")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "write protect")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "fragment") || TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "need format")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (isOtherConnexted) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (null != mReceivedDvrDataService) {
                        mReceivedDvrDataService.ambaTakePhoto();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Applies the same gates as the photo button. On Amba, success or failure comes back as
     * CMD_CHANNEL_EVENT_URGENT_RECORD, which counts as success only with rval 0 and msg_id 517.
     */
    private OnClickListener onUrgentRecordBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            LogUtils.e(TAG, "紧急录制点击事件111111111111");
            if (!BaseApplication.getIntance().getIsAmba()) {
                long currentClickTime = System.currentTimeMillis();
                if (currentClickTime - urgentRecordLastClickTime > 800) {
                    LogUtils.e(TAG, "紧急录制点击事件2222222222222222222");
                    if (!ReceivedDvrDataService.m_bConnectedOK) {
                        Toast.makeText(mContext, getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_SHORT).show();
                        urgentRecordLastClickTime = currentClickTime;
                        return;
                    }
                    if (recstate == 3) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        urgentRecordLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 7) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        urgentRecordLastClickTime = currentClickTime;
                        return;
                    } else if (recstate == 8) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        urgentRecordLastClickTime = currentClickTime;
                        return;
                    }

                    if (null != mReceivedDvrDataService) {
                        mReceivedDvrDataService.urgentRecord();
                    }
                    urgentRecordLastClickTime = currentClickTime;
                }
            } else {
                if (getWifiCon()) {
                    if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "no card")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "write protect")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "fragment") || TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "need format")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isOtherConnexted) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (null != mReceivedDvrDataService) {
                        mReceivedDvrDataService.ambaUrgentRecord();
                    }
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * STK has no debounce here. After the link and SD checks it stops the receive thread and
     * pauses playback, then opens ListFileActivity with request code 3, and onActivityResult
     * resumes the stream. Without a bound service nothing opens. Amba opens AmbaSDFileActivity,
     * without waiting for a result, after the same SD and other-client checks.
     */
    private OnClickListener onListFileBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!BaseApplication.getIntance().getIsAmba()) {
                if (!ReceivedDvrDataService.m_bConnectedOK) {
                    Toast.makeText(mContext, getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (recstate == 3) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                    return;
                } else if (recstate == 7) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                    return;
                } else if (recstate == 8) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (null != mReceivedDvrDataService) {
                    // stopRecThread and avapiPause run before the list opens. outOfFile in
                    // onActivityResult is the matching step on return.
                    mReceivedDvrDataService.stopRecThread();
                    mReceivedDvrDataService.avapiPause();
                    Intent intent = new Intent(mContext, ListFileActivity.class);
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 3);
                }
            } else {
                if (getWifiCon()) {
                    if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "no card")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "write protect")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_sdwrerror), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "fragment") || TextUtils.equals(BaseApplication.getIntance().getAmbaSDStatus(), "need format")) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_needformat), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isOtherConnexted) {
                        Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent intent = new Intent(mContext, AmbaSDFileActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private OnClickListener onHelpBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(mContext, HelpActivity.class);
            startActivity(intent);
        }
    };

    private OnClickListener onSettingBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the Amba path blocks settings when another client holds the camera. STK always
            // opens them.
            if (BaseApplication.getIntance().getIsAmba()) {
                if (isOtherConnexted) {
                    Toast.makeText(mContext, getResources().getString(R.string.tip_other_connected), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Intent intent = new Intent(mContext, SystemSettingActivity.class);
            startActivity(intent);
        }
    };


    private OnClickListener onLocalFileBtnClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both paths open the same local file list.
            if (!BaseApplication.getIntance().getIsAmba()) {
                Intent intent = new Intent(mContext, AmbaLocalFileActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mContext, AmbaLocalFileActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * On bind it keeps the service, registers the STK callbacks and the Amba channel listener, and
     * then starts the tick loop. Both listeners are in place before the first tick, which can call
     * startStk or startAmba.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtils.e(TAG, "onServiceConnected");
            mReceivedDvrDataService = ((ReceivedDvrDataService.LocalBinder) service).getService();
            mReceivedDvrDataService.setSTKData(new ReceivedDvrDataService.getSTKData() {
                @Override
                public void wifiDoneSTKRestart() {
                    LogUtils.e(TAG, "---------555555-------TimeCount-------start_stk---------");
                    onRestartStk();
                }

                @Override
                public void ispVersion(String version) {
                    // Any value other than 1.24r2 and 1.24r3 is stored as 1.24r1, so this callback
                    // always writes one of those three strings.
                    if (version.equals("1.24r2")) {
                        PrefUtils.setString(mContext, "isp.version.flag", "1.24r2");
                    } else if (version.equals("1.24r3")) {
                        PrefUtils.setString(mContext, "isp.version.flag", "1.24r3");
                    }else{
                        PrefUtils.setString(mContext, "isp.version.flag", "1.24r1");
                    }
                }

                @Override
                public void showFmSDDialog() {
                    // A loading dialog still shown closes first. fmtSDTip closes this dialog when
                    // the format finishes.
                    if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.format_sd_card));
                    mLoadingDialog.setCanceledOnTouchOutside(true);
                    mLoadingDialog.show();
                }

                @Override
                public void fmtSDTip() {
                    if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                }

                @Override
                public void badCard(boolean is) {
                    // The bad-card flag goes straight to the STK video view. Nothing happens
                    // before that view exists.
                    if (null != videoView) {
                        videoView.badCardStatus(is);
                    }
                }

                @Override
                public void getStkResolution(int param) {
                    // STK resolution codes are mapped to text in setResolutionStatues.
                    setResolutionStatues(param);
                }

                @Override
                public void sdFileStopRecOk(int avStreamId) {

                }

                @Override
                public void wifiDone() {
                    // isWifiDone is set before onRecServiceConnected sends startSession, so a
                    // reply to that session counts in ambaReplied. sessionReturn then gives the
                    // camera 1 s to answer.
                    isWifiDone = true;
                    ambaReplied = false;
                    onRecServiceConnected("wifiDone");
                    sessionReturn();
                }

                @Override
                public void stkLinkStaues(int value) {

                }

                @Override
                public void openAudioFaile() {
                    // Failure reply for the mute toggle started in onMuteBtnClick.
                    showAudioFaile();
                }

                @Override
                public void disMcardStatusDialog() {
                    dismissMcardStatusDialog();
                }

                @Override
                public void getMcardStatus() {
                    // Each call opens a new card-status dialog, closing the one held in the shared
                    // field first.
                    showMcardStatus();
                }

                @Override
                public void getVideoData(byte[] buffer, int ret, long timestamp) {
                    // Frames arrive with their byte count and timestamp and are queued by
                    // setVideoBuffer.
                    setVideoBuffer(buffer, ret, timestamp);
                }

                @Override
                public void getCmdOpenAudioTypeData(int type) {
                    // Reply to the STK audio toggle. The type picks the icon in
                    // showAudioStatusImage.
                    showAudioStatusImage(type);
                }

                @Override
                public void getRecstate(int param) {
                    // Stored for the STK button checks and also passed to the video view.
                    recstate = param;
                    if (null != videoView) {
                        videoView.setRecstate(param);
                    }
                }
            });

            mReceivedDvrDataService.setAmbaReturnMainListener(new ReceivedDvrDataService.ambaReturnMainListener() {
                @Override
                public void onChannelEvent(int type, Object param, String... hostInfo) {
                    // Channel events are handed on as they come. mainActivityOnChannelEvent moves
                    // them to the UI thread.
                    mainActivityOnChannelEvent(type, param, hostInfo);
                }
            });

            // The tick loop always starts here. On Amba on the camera Wi-Fi its first run starts
            // the session and, through wifiDone, the 1 s choice between Amba and STK.
            if (!BaseApplication.getIntance().getIsAmba() || !getWifiCon()) {
                onRecServiceConnected("onServiceConnected");
            }
            myHandler.sendEmptyMessage(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The platform calls this when the service connection is lost, not on unbindService.
            // Later uses see null and are skipped.
            LogUtils.e(TAG, "onServiceDisconnected");
            mReceivedDvrDataService = null;
        }
    };

    /**
     * Brings the views and the camera into step with the current path. STK: a non-zero getResLogin
     * shows the placeholder, otherwise the stream. Unless it is back from the file list, it starts
     * the receive thread, queries resolution and ISP version and, with getResLogin 0, binds the
     * video source. Amba with the camera Wi-Fi: shows the stream area, opens the session, sets the
     * camera clock and queries resolution, microphone, disk space and SD status. Amba without it:
     * shows the placeholder.
     */
    public void onRecServiceConnected(String tag) {
        if (!BaseApplication.getIntance().getIsAmba()) {
            LogUtils.e(TAG, "onServiceConnected---------");
            if (BaseApplication.getIntance().getResLogin() != 0) {
                if (null != videoView) {
                    videoView.setVisibility(View.GONE);
                }
                if (null != show_layout) {
                    show_layout.setVisibility(View.GONE);
                }
                if (null != no_data_layout) {
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != show_layout) {
                    show_layout.setVisibility(View.VISIBLE);
                }
                if (null != videoView) {
                    videoView.setVisibility(View.VISIBLE);
                }
                if (null != no_data_layout) {
                    no_data_layout.setVisibility(View.GONE);
                }
            }

            if (!isBackFromFileListActivity) {
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.startVideoThread();
                    mReceivedDvrDataService.getResolution();
                    mReceivedDvrDataService.getDvrIspVersion();
                }
                String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                    showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
                } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                    showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
                }

                if (BaseApplication.getIntance().getResLogin() == 0) {
                    if (null != videoView) {
                        videoView.setDisplayMode(VideoView.SIZE_BEST_FIT);
                        videoView.setSource();
                    }
                }
            }
            // Cleared on every STK call, so the file-list skip applies only once.
            isBackFromFileListActivity = false;
        } else {
            if (getWifiCon()) {
                if (null != mReceivedDvrDataService) {
                    if (null != show_layout) {
                        show_layout.setVisibility(View.VISIBLE);
                    }
                    if (null != mAmbaStreamView) {
                        mAmbaStreamView.setVisibility(View.VISIBLE);
                    }
                    if (null != no_data_layout) {
                        no_data_layout.setVisibility(View.GONE);
                    }
                    mReceivedDvrDataService.startSession();
                    // The camera clock is sent right after startSession, from the phone's current
                    // time as formatted by StringUtils.getDateTime.
                    mReceivedDvrDataService.setAmbaSetting("camera_clock", StringUtils.getDateTime());
                    mReceivedDvrDataService.getAmbaVideoResolution();
                    mReceivedDvrDataService.getMicPhoneStatus();
                    mReceivedDvrDataService.getAmbaTotalDiskSpace();
                    // The value 2 makes the next normal SD-status reply also ask for the event
                    // capacity, and handleAmbaSDStatus then sets it back to 1. onResume and a
                    // rotation set 1, so their status replies skip that query.
                    fromSDEventCapacity = 2;
                    mReceivedDvrDataService.ambaGetSDStatus();
                    LogUtils.e(TAG, "onServiceConnected---------getWifiCon==" + getWifiCon());
                }
            } else {
                if (null != mAmbaStreamView) {
                    mAmbaStreamView.setVisibility(View.GONE);
                }
                if (null != show_layout) {
                    show_layout.setVisibility(View.GONE);
                }
                if (null != no_data_layout) {
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Called from the service's wifiDoneSTKRestart callback. It binds the portrait views again
     * with initView and repeats the STK start steps of onRecServiceConnected. On the Amba path it
     * does nothing.
     */
    public void onRestartStk() {
        if (!BaseApplication.getIntance().getIsAmba()) {
            // initView looks up the STK video view again, so the visibility changes below act on
            // the current layout's views.
            initView();
            LogUtils.e(TAG, "onRestartStk---------");
            LogUtils.e(TAG, "----------------666666666-------start_stk---------");
            if (BaseApplication.getIntance().getResLogin() != 0) {
                if (null != videoView) {
                    videoView.setVisibility(View.GONE);
                }
                if (null != show_layout) {
                    show_layout.setVisibility(View.GONE);
                }
                if (null != no_data_layout) {
                    no_data_layout.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != show_layout) {
                    show_layout.setVisibility(View.VISIBLE);
                }
                if (null != videoView) {
                    LogUtils.e(TAG, "----------------videoView----------------");
                    videoView.setVisibility(View.VISIBLE);
                }
                if (null != no_data_layout) {
                    no_data_layout.setVisibility(View.GONE);
                }
            }

            if (!isBackFromFileListActivity) {
                LogUtils.e(TAG, "--------77777--------TimeCount-------start_stk---------");
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.startVideoThread();
                    mReceivedDvrDataService.getResolution();
                    mReceivedDvrDataService.getDvrIspVersion();
                }

                String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                    showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
                } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                    showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
                }

                if (BaseApplication.getIntance().getResLogin() == 0) {
                    LogUtils.e(TAG, "----------------8888888888888888888888888888-----start_stk---------");
                    if (null != videoView) {
                        videoView.setDisplayMode(VideoView.SIZE_BEST_FIT);
                        LogUtils.e(TAG, "----------999999999999999999999-----TimeCount-------start_stk---------");
                        videoView.setSource();
                    }
                }
            }
            isBackFromFileListActivity = false;
        }
    }

    /**
     * Maps the STK code 3 to the 1080 text and 2 to the 720 text. Any other value leaves the text
     * unchanged.
     */
    private void setResolutionStatues(int value) {
        if (3 == value) {
            resolution_status.setText(getResources().getString(R.string.resulution_1080));
        } else if (2 == value) {
            resolution_status.setText(getResources().getString(R.string.resulution_720));
        }
    }

    /**
     * Closes whatever dialog the shared field holds at the time, which may be an SD or network tip
     * and not the card-status dialog.
     */
    public void dismissMcardStatusDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void showMcardStatus() {
        showTipDialog();
    }

    /**
     * A dialog still shown is closed first. OK sends the format command and shows a loading dialog
     * that fmtSDTip closes. Cancel asks for the SD status again. Touches outside do not close it.
     */
    public void showTipDialog() {
        // A previous tip in the shared field is closed first, so two card dialogs do not stack.
        dismissMcardStatusDialog();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        showtitle.setText(R.string.tip_errorsd);
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog) {
                    dialog.dismiss();
                }

                if (null != mReceivedDvrDataService) {
                    // The format command is sent first, and the loading dialog opened here is the
                    // one fmtSDTip closes when the service reports the end of the format.
                    mReceivedDvrDataService.fmtSDCmd();
                    mLoadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.format_sd_card));
                    mLoadingDialog.setCanceledOnTouchOutside(true);
                    mLoadingDialog.show();
                }
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dialog) {
                    dialog.dismiss();
                }

                if (null != mReceivedDvrDataService) {
                    // Cancel asks the camera for the SD state again, so an unchanged error brings
                    // this dialog back through getMcardStatus.
                    mReceivedDvrDataService.querySDStatues();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setView(v);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dm.widthPixels * 4 / 5;
        // Both sides are derived from the screen width: on a 1080 px wide screen the dialog is 864
        // x 648.
        params.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Toasts the failure and closes the loading dialog left by onMuteBtnClick.
     */
    public void showAudioFaile() {
        Toast.makeText(mContext, getResources().getString(R.string.rec_stop_faile), Toast.LENGTH_SHORT).show();
        if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * Type 0 shows the muted icon and any other value the unmuted one. Both close the loading
     * dialog opened by the mute tap.
     */
    public void showAudioStatusImage(int type) {
        if (type == 0) {
            showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        } else {
            showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
            if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * Queues one frame into the STK view's buffer. vLock is held across the size check in
     * DropPolicy and the insert, so they happen as one step. Frames are dropped without notice
     * while the view or its buffer does not exist. ret is passed as the length read from offset 0.
     */
    public void setVideoBuffer(byte[] buffer, int ret, long timestamp) {
        if (videoView == null)
            return;

        if (videoView.gVideoBuffer == null)
            return;

        synchronized (videoView.vLock) {
            if (!DropPolicy(1)) {
                videoView.gVideoBuffer.AddItem(buffer, 0, ret, timestamp, 1);
            }
        }
    }

    /**
     * For policy 1 the limit is VideoBufferMax[VideoBufferIndex] when g_TimeStampSerialize is set,
     * otherwise 3. Above the limit, one RemoveItem call runs and mVideoTimeOffset is reset to 0.
     * The method returns false in every case, so setVideoBuffer always adds the frame. With limit
     * 3 and 4 queued items, one is removed and the new frame brings the count back to 4.
     */
    public boolean DropPolicy(int policy) {
        if (policy == 1) {
            int max = VideoView.g_TimeStampSerialize ? VideoView.VideoBufferMax[VideoView.VideoBufferIndex] : 3;

            if (videoView == null)
                return false;

            if (videoView.gVideoBuffer == null)
                return false;

            if (videoView.gVideoBuffer.GetSize() > max) {
                videoView.gVideoBuffer.RemoveItem();
                videoView.mVideoTimeOffset = 0;
            }
        }
        return false;
    }

    /**
     * Decodes through ReadBitMap and sets the result as a bitmap, replacing any image set before.
     */
    public void showImageDrawable(Integer drawable, ImageView imageView) {
        Bitmap bitmap = ReadBitMap(mContext, drawable);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of 4, so alpha in the resource is lost.
     * openRawResource reads the file bytes without density scaling, so the bitmap keeps the pixel
     * size of the chosen resource file. inPurgeable and inInputShareable are ignored from API 21
     * on.
     */
    public Bitmap ReadBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        // The stream is closed even when decoding returned null. A close failure is only printed.
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Message codes for myHandler. The per-second tick uses the plain code 1.
     */
    private static final int MSG_HIDE_TOOLBAR = 2;
    private static final int MSG_SHOW_TOOLBAR = 3;
    private static final int MSG_OPEN_LOCATION_SETTINGS = 4;

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity alive. A
     * message that arrives after the activity has been collected does nothing.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Context> reference;

        public MyHandler(Context context) {
            this.reference = new WeakReference<Context>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity mainActivity = (MainActivity) reference.get();
            if (mainActivity != null) {
                switch (msg.what) {
                    case MSG_SHOW_TOOLBAR:
                        mainActivity.showTool();
                        break;
                    case MSG_HIDE_TOOLBAR:
                        mainActivity.hideTool();
                        break;
                    case 1:
                        // Refresh the clock and the connection state once per second
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm");
                        String date = formatter.format(new Date(System.currentTimeMillis()));
                        mainActivity.real_time.setText(date);
                        // mCurnetLink is set to 1 on every tick, so the block below runs only on
                        // the first tick, while mPreNetLink is still -1.
                        mainActivity.mCurnetLink = 1;
                        if (mainActivity.mCurnetLink != mainActivity.mPreNetLink) {
                            mainActivity.mPreNetLink = mainActivity.mCurnetLink;
                            // Only when getNetWorkState returns 0 and an SSID is known: an SSID
                            // without the camera marker opens show4GNetworkTipDialog, and one with
                            // it opens showWIFINetworkTipDialog. Any other case shows nothing.
                            if (LinkWifi.getNetWorkState(mainActivity) == 0 && mainActivity.linkWifi.getSSIDByNetWorkId() != null && !mainActivity.linkWifi.getSSIDByNetWorkId().contains("TOYOTA_DVR")){
                                LogUtils.e(TAG,"-------------4g----------1111111111111111111111111111111111111");
                                mainActivity.show4GNetworkTipDialog();
                            } else if (LinkWifi.getNetWorkState(mainActivity) == 0 && mainActivity.linkWifi.getSSIDByNetWorkId() != null && mainActivity.linkWifi.getSSIDByNetWorkId().contains("TOYOTA_DVR")){
                                LogUtils.e(TAG,"--------------wifi----------22222222222222222222222222222222");
                                mainActivity.showWIFINetworkTipDialog();
                            }
                        }
                        if (!BaseApplication.getIntance().getIsAmba()) {
                            // On the camera SSID, the tick where the link first appears calls
                            // startStk, but only while getResLogin is non-zero. mPreLink keeps it
                            // from repeating until the link drops.
                            if (mainActivity.linkWifi.isWifiConn()) {
                                String ssid = mainActivity.linkWifi.getSSIDByNetWorkId();
                                if (ssid != null && ssid.contains("TOYOTA_DVR")) {
                                    mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_ok));
                                    mainActivity.mCurLink = 1;
                                    if (mainActivity.mCurLink != mainActivity.mPreLink) {
                                        mainActivity.mPreLink = mainActivity.mCurLink;
                                        if (null != mainActivity.mReceivedDvrDataService && BaseApplication.getIntance().getResLogin() != 0) {
                                            mainActivity.mReceivedDvrDataService.startStk("from.mainactivity.wifi.recriver");
                                        }
                                    }
                                } else {
                                    mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_faile));
                                    mainActivity.mPreLink = -1;
                                    mainActivity.mCurLink = -1;

                                    // Losing the camera SSID on the STK path switches the flag to
                                    // Amba, so the next tick runs the Amba branch below.
                                    BaseApplication.getIntance().setIsAmba(true);
                                }
                            } else {
                                mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_faile));
                                mainActivity.mPreLink = -1;
                                mainActivity.mCurLink = -1;

                                BaseApplication.getIntance().setIsAmba(true);
                            }
                        } else {
                            if (mainActivity.linkWifi.isWifiConn()) {
                                String ssid = mainActivity.linkWifi.getSSIDByNetWorkId();
                                if (ssid != null && ssid.contains("TOYOTA_DVR")) {
                                    mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_ok));
                                    mainActivity.mCurLink = 1;
                                    if (mainActivity.mCurLink != mainActivity.mPreLink) {
                                        LogUtils.e(TAG, "linkWifi========true");
                                        mainActivity.mPreLink = mainActivity.mCurLink;
                                        if (null != mainActivity.mReceivedDvrDataService) {
                                            // An open session (mSessionId > 0) needs no new start.
                                            // Otherwise startAmba runs once per link-up.
                                            if (mainActivity.mSessionId > 0) {
                                                if (mainActivity.getWifiCon() && PrefUtils.getBoolean(mainActivity.mContext, "is_first_start", false)) {
                                                    PrefUtils.setBoolean(mainActivity.mContext, "is_first_start", true);
                                                }
                                            } else {
                                                mainActivity.mReceivedDvrDataService.startAmba("from.mainactivity.wifi.recriver");
                                            }
                                        }
                                    }
                                } else {
                                    mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_faile));
                                    mainActivity.mPreLink = -1;
                                    mainActivity.mCurLink = -1;

                                    // The stream view and live stream are stopped only while a
                                    // session was open. mSessionId is then cleared, so the next
                                    // link-up starts Amba again.
                                    if (null != mainActivity.mAmbaStreamView && mainActivity.mSessionId > 0) {
                                        mainActivity.mAmbaStreamView.stop();
                                    }
                                    if (null != mainActivity.mReceivedDvrDataService && mainActivity.mSessionId > 0) {
                                        mainActivity.mReceivedDvrDataService.stopLiveStream("MyHandler11");
                                    }
                                    mainActivity.mSessionId = 0;

                                    if (null != mainActivity.amba_app_status) {
                                        mainActivity.amba_app_status.setImageResource(R.drawable.temp);
                                    }
                                    if (null != mainActivity.mAmbaStreamView) {
                                        mainActivity.mAmbaStreamView.setVisibility(View.GONE);
                                    }
                                    if (null != mainActivity.show_layout) {
                                        mainActivity.show_layout.setVisibility(View.GONE);
                                    }

                                    // Each layout has its own placeholder view, so the one for
                                    // the current orientation is shown.
                                    if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mainActivity.getRequestedOrientation()) {
                                        if (null != mainActivity.no_data_layout) {
                                            mainActivity.no_data_layout.setVisibility(View.VISIBLE);
                                        }
                                    } else if (mainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                        if (null != mainActivity.no_data_layout_land) {
                                            mainActivity.no_data_layout_land.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                            } else {
                                LogUtils.e(TAG, "linkWifi========fale-------------------BaseApplication.getIntance().getIsForground()==" + BaseApplication.getIntance().getIsForground() + "--------------------------mainActivity.isInOpenGps==" + mainActivity.isInOpenGps);
                                // With no Wi-Fi at all, the process ends when the app is in the
                                // background and isInOpenGps is not set. isInOpenGps keeps it
                                // alive while the location settings screen covers the app.
                                if (!BaseApplication.getIntance().getIsForground() && !mainActivity.isInOpenGps) {
                                    AppManager.getAppManager().finishAllActivity();
                                    mainActivity.finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());//获取PID
                                    System.exit(0);
                                }

                                // These steps run only when the process was not ended above, and
                                // they reset the Amba state exactly as for a foreign SSID.
                                mainActivity.wifi_status.setText(mainActivity.getResources().getString(R.string.wifi_connect_faile));
                                mainActivity.mPreLink = -1;
                                mainActivity.mCurLink = -1;

                                if (null != mainActivity.mAmbaStreamView && mainActivity.mSessionId > 0) {
                                    mainActivity.mAmbaStreamView.stop();
                                }
                                if (null != mainActivity.mReceivedDvrDataService && mainActivity.mSessionId > 0) {
                                    mainActivity.mReceivedDvrDataService.stopLiveStream("MyHandler22");
                                }
                                mainActivity.mSessionId = 0;

                                if (null != mainActivity.amba_app_status) {
                                    mainActivity.amba_app_status.setImageResource(R.drawable.temp);
                                }
                                if (null != mainActivity.mAmbaStreamView) {
                                    mainActivity.mAmbaStreamView.setVisibility(View.GONE);
                                }
                                if (null != mainActivity.show_layout) {
                                    mainActivity.show_layout.setVisibility(View.GONE);
                                }
                                if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mainActivity.getRequestedOrientation()) {
                                    if (null != mainActivity.no_data_layout) {
                                        mainActivity.no_data_layout.setVisibility(View.VISIBLE);
                                    }
                                } else if (mainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                                    if (null != mainActivity.no_data_layout_land) {
                                        mainActivity.no_data_layout_land.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                        // Rescheduled after every branch, so the loop keeps running until
                        // onDestroy removes the handler's messages.
                        mainActivity.myHandler.sendEmptyMessageDelayed(1, 1000);
                        break;
                    case MSG_OPEN_LOCATION_SETTINGS:
                        // The result comes back in onActivityResult under
                        // REQUEST_LOCATION_SETTINGS, which reopens the GPS prompt while GPS is
                        // still off.
                        mainActivity.startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_LOCATION_SETTINGS);
                        break;
                }
            }
        }
    }

    /**
     * Built by a field initializer while the activity is being constructed on the main thread, so
     * its messages run on the main looper.
     */
    private MyHandler myHandler = new MyHandler(this);

    /**
     * Shows both bars, queues the 4000 ms auto-hide and slides them in. It does nothing while
     * locked. mToolBarIsShowing is set inside the try, so if starting an animation throws
     * IllegalArgumentException the bars are visible but the flag keeps its old value.
     */
    private void showTool() {
        if (!isLock) {
            tip_layout.setVisibility(View.VISIBLE);
            function_layout.setVisibility(View.VISIBLE);
            myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);
            try {
                if (mAnimSlideInTop != null) {
                    tip_layout.startAnimation(mAnimSlideInTop);
                }
                if (mAnimSlideInBottom != null) {
                    function_layout.startAnimation(mAnimSlideInBottom);
                }
                mToolBarIsShowing = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides both bars and removes pending auto-hides, so none fires after a manual hide. It does
     * nothing while locked. The slide-out runs on views that are already GONE.
     */
    private void hideTool() {
        if (!isLock) {
            tip_layout.setVisibility(View.GONE);
            function_layout.setVisibility(View.GONE);
            myHandler.removeMessages(MSG_HIDE_TOOLBAR);
            try {
                if (mAnimSlideOutTop != null) {
                    tip_layout.startAnimation(mAnimSlideOutTop);
                }
                if (mAnimSlideOutBottom != null) {
                    function_layout.startAnimation(mAnimSlideOutBottom);
                }
                mToolBarIsShowing = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                LogUtils.e(TAG, "--hideTool--e====" + e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the queries below, so their replies may show the capacity warning and run the
        // capacity query, which both require this screen to be in front.
        isInMainActivity = true;

        LogUtils.e(TAG, "onResume----isInMainActivity==" + isInMainActivity);
        if (!BaseApplication.getIntance().getIsAmba()) {
            if (!isBackFromFileListActivity) {
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.startVideoThread();
                    mReceivedDvrDataService.getResolution();
                }
                String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                    showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
                } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                    showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
                }

                if (BaseApplication.getIntance().getResLogin() == 0) {
                    LogUtils.e(TAG, "onResume111111111111-----------");
                    if (null != videoView) {
                        videoView.setDisplayMode(VideoView.SIZE_BEST_FIT);
                        videoView.setSource();
                    }
                }
            }
            isBackFromFileListActivity = false;
        } else {
            preAppStatus = -1;
            curAppStatus = 1;
            if (null != mReceivedDvrDataService) {
                LogUtils.e(TAG, "onResume---amba----start----");
                mReceivedDvrDataService.getAmbaVideoResolution();
                mReceivedDvrDataService.getMicPhoneStatus();
                fromSDEventCapacity = 1;
                mReceivedDvrDataService.ambaGetSDStatus();
                if (getWifiCon()) {
                    if (!isOtherConnexted) {
                    }
                }
            }
        }
    }

    public void sessionReturn() {
        // millisInFuture and the tick interval are both 1000, so the timer fires onFinish once
        // after a second. The decision in onFinish reads ambaReplied at that moment.
        time = new TimeCount(1000, 1000); // 构造CountDownTimer对象
        time.start();
    }

    /*
     * 定义一个倒计时的内部类
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {//计时完毕时触发
            // wifiDone clears ambaReplied; a session reply (event 23) or error 129, 135 or 136
            // that arrives after it sets it again. If one came within the second, the Amba path
            // stays. Otherwise the app switches to the STK path and starts it.
            if (ambaReplied) {
                LogUtils.e(TAG, "-----------------------start_amba_---------");
                BaseApplication.getIntance().setIsAmba(true);
            } else {
                LogUtils.e(TAG, "-----------------------start_stk---------");
                // Closes any wait dialog shown while the Amba stream was buffering before the
                // switch to STK.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDialog();
                    }
                });
                BaseApplication.getIntance().setIsAmba(false);
            }
            // Reads the flag just set above. When getResLogin is 0, avapiStop runs before
            // startStk.
            if (!BaseApplication.getIntance().getIsAmba()) {
                if (null != mReceivedDvrDataService) {
                    if (BaseApplication.getIntance().getResLogin() == 0) {
                        mReceivedDvrDataService.avapiStop();
                    }
                    mReceivedDvrDataService.startStk("TimeCount");
                    LogUtils.e(TAG, "----------------TimeCount-------start_stk---------");
                }
            }
        }

        public void onTick(long millisUntilFinished) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInMainActivity = false;
        LogUtils.e(TAG, "onPause== " + isInMainActivity);
        if (!BaseApplication.getIntance().getIsAmba()) {
            if (null != mReceivedDvrDataService) {
                mReceivedDvrDataService.stopVideoThread();
            }
            if (null != videoView) {
                videoView.stopPlayback();
                videoView.setTempClear();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.e(TAG, "onStart------------------------------------------------------");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (BaseApplication.getIntance().getIsAmba()) {
            LogUtils.e(TAG, "onStop----------------------------------------------------");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e(TAG, "onDestroy");
        mSessionId = 0;
        doUnbindService();
        if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
        // Passing null removes every message and callback of this handler, the tick chains
        // included.
        myHandler.removeCallbacksAndMessages(null);
        clearToolsAnimZero();

        if (BaseApplication.getIntance().getIsAmba()) {
            if (null != mAmbaStreamView) {
                mAmbaStreamView.stop();
            }

            if (null != mReceivedDvrDataService) {
                mReceivedDvrDataService.stopLiveStream("onDestroy");
            }
            isOtherConnexted = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            click2Back();
        }
        return false;
    }

    /**
     * Double-press exit. The first press shows a toast and opens a 2000 ms window through a Timer.
     * A second press inside that window unbinds, stops the Amba stream, finishes all activities
     * and kills the process.
     */
    private void click2Back() {
        if (!isExit) {
            isExit = true;
            Toast.makeText(this, getResources().getString(R.string.click_the_exit_program_again), Toast.LENGTH_SHORT).show();
            Timer tExit = new Timer();
            // The Timer thread clears isExit after 2000 ms, so a second press at 1500 ms exits and
            // one at 2500 ms only shows the toast again.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            LogUtils.e(TAG, "两次退出程序");
            doUnbindService();
            if (BaseApplication.getIntance().getIsAmba()) {
                if (null != mAmbaStreamView) {
                    mAmbaStreamView.stop();
                }
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.stopLiveStream("click2Back");
                }
                isOtherConnexted = false;
            }
            mSessionId = 0;
            AppManager.getAppManager().finishAllActivity();
            this.finish();
            android.os.Process.killProcess(android.os.Process.myPid());//获取PID
            System.exit(0);   //常规java、c#的标准退出法，返回值为0代表正常退出
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed. mIsBound is set right away, before
     * onServiceConnected arrives.
     */
    public void doBindService() {
        LogUtils.e(TAG, "bindService");
        Intent intent = new Intent(this, ReceivedDvrDataService.class);
        bindService(intent, serviceConnection, Service.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * Clears mIsBound before unbinding, so a second call does nothing.
     */
    public void doUnbindService() {
        if (mIsBound) {
            mIsBound = false;
            unbindService(serviceConnection);
            LogUtils.e(TAG, "unbindService");
        }
    }

    /**
     * Asks for fine and coarse location with request code 102. If the system wants a rationale,
     * the library's rationale dialog is shown before asking again.
     */
    private void requestP() {
        AndPermission.with(this).requestCode(102)// 权限组，在接口方法中根据requestCode判断是哪组权限的申请结果。
                .permission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) // 要申请的权限
                .callback(permissionListener)// 设置权限申请结果回调。
                .rationale(new RationaleListener() {

                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(mContext, rationale).show();
                    }
                }).start();
    }

    /**
     * Success needs no action. If a location permission was denied for good, the library's
     * settings dialog opens with request code 300.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 有权限被永久拒绝，需要跳转系统设置页面。
            if (AndPermission.hasAlwaysDeniedPermission(MainActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(MainActivity.this, 300, dm).show();
            }
        }
    };

    /**
     * Edge detector for the camera link. mCurLink is 1 on the camera SSID and -1 otherwise, and
     * the start action runs only when it differs from mPreLink, which happens once per link-up.
     * Both are reset to -1 on loss, so the next link-up triggers the action again.
     */
    private int mPreLink = -1;
    private int mCurLink = -1;

    /**
     * Same edge scheme for the one-time network tip on the first tick.
     */
    private int mPreNetLink = -1;
    private int mCurnetLink = -1;

    private final static int DEFAULT_TIME_OUT = 4000;
    private final static int REQUEST_LOCATION_SETTINGS = 887;
    /**
     * Set when either GPS dialog button is pressed and cleared only when the settings result shows
     * GPS on. While set, the tick loop does not end the process in the background.
     */
    private boolean isInOpenGps = false;

    /**
     * gpsDialog is built once and shown again on later calls. The two policy dialogs are built
     * anew each time they open.
     */
    private AlertDialog gpsDialog, polictDialog, AgreePolictDialog;
    private AlertDialog mAlertDialog;
    private ProgressDialog mProgressDialog;

    /**
     * Built on first use and shared by every status image. A 500 ms fade in reverse mode makes one
     * full blink (fade in and fade out) last 1000 ms.
     */
    private Animation mAnimRepeatFlicker = null;

    /**
     * Maps a status word to its tip text. write protect and need format share bad_card_tip, while
     * fragment shows the format tip. otherconnected also sets isOtherConnexted, which blocks the
     * Amba buttons until onDestroy or the exit path clears it.
     */
    public void showAmbaSDTipDialog(String event) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_amba_sd_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        if (TextUtils.equals(event, "no card")) {
            showtitle.setText(getResources().getString(R.string.tip_nosd));
        } else if (TextUtils.equals(event, "fragment")) {
            showtitle.setText(getResources().getString(R.string.tip_needformat));
        } else if (TextUtils.equals(event, "write protect") || TextUtils.equals(event, "need format")) {
            showtitle.setText(getResources().getString(R.string.bad_card_tip));
        } else if (TextUtils.equals(event, "full")) {
            showtitle.setText(getResources().getString(R.string.tip_sdfull));
        } else if (TextUtils.equals(event, "eventfull")) {
            showtitle.setText(getResources().getString(R.string.tip_event_full));
        } else if (TextUtils.equals(event, "otherconnected")) {
            showtitle.setText(getResources().getString(R.string.tip_other_connected));
            isOtherConnexted = true;
        }
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(v);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Both sides come from the width: on a 1080 px wide screen the tip is 864 x 648.
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(params);
    }

    /**
     * Uses the same layout and size as the SD tip and the shared dialog field. Its OK button
     * closes whatever dialog that field holds.
     */
    public void show4GNetworkTipDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_amba_sd_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        showtitle.setText(getResources().getString(R.string.network_link_tip_4g));
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(v);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dm.widthPixels * 4 / 5;
        params.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(params);
    }

    public void showWIFINetworkTipDialog() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_amba_sd_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        showtitle.setText(getResources().getString(R.string.network_link_tip));
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(v);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = dm.widthPixels * 4 / 5;
        // Square: 4/5 of the width on both sides, for example 864 x 864 on a 1080 px screen.
        params.height = dm.widthPixels * 4 / 5;
        dialog.getWindow().setAttributes(params);
    }

    private void showAlertDialog(String title, String message) {
    }

    /**
     * Asks the user to turn on GPS. OK sets isInOpenGps and posts MSG_OPEN_LOCATION_SETTINGS,
     * which opens the system location screen. Cancel also sets the flag and, while GPS is still
     * off, calls this method again.
     */
    public void openGPS() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_tip_layout, null);
        TextView showtitle = (TextView) v.findViewById(R.id.show_dialog_alert_text);
        showtitle.setText(getResources().getString(R.string.open_gps_conf));
        Button btnOK = (Button) v.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsDialog != null) {
                    LogUtils.e(TAG, "----------------openGPS-------dialog.dismiss()---------");
                    gpsDialog.dismiss();
                }
                isInOpenGps = true;
                // 转到手机设置界面，用户设置GPS
                myHandler.sendEmptyMessage(MSG_OPEN_LOCATION_SETTINGS);
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gpsDialog != null) {
                    gpsDialog.dismiss();
                }
                isInOpenGps = true;
                if (!GpsUtil.isOPen(mContext)) {
                    openGPS();
                }
            }
        });

        // gpsDialog is built only on the first call. Later calls show the existing dialog again
        // when it is hidden.
        if (null == gpsDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
            builder.setCancelable(true);
            builder.setView(v);
            gpsDialog = builder.create();
            gpsDialog.show();
            android.view.WindowManager.LayoutParams params = gpsDialog.getWindow().getAttributes();
            params.width = dm.widthPixels * 4 / 5;
            params.height = dm.widthPixels * 3 / 5;
            gpsDialog.getWindow().setAttributes(params);
        } else {
            if (!gpsDialog.isShowing()) {
                gpsDialog.show();
            }
        }
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it closes the progress and alert
     * dialogs if they exist.
     */
    private void dismissDialog() {
        if (!isFinishing()) {
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
            }
            if (null != mAlertDialog) {
                mAlertDialog.dismiss();
            }
        }
    }

    /**
     * Wait dialog that back and outside taps cannot close. It is centered and sized to 3/5 of the
     * width on both sides. dismissDialog closes it when the stream plays or fails, when TimeCount
     * switches to STK, or on command events 5, 13 and 35.
     */
    private void showWaitDialog(String message) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getResources().getString(R.string.please_wait));
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        PrefUtils.getString(mContext, "change_language_pref_key", "zh");
        if (null != mProgressDialog && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
            WindowManager.LayoutParams params = mProgressDialog.getWindow().getAttributes();
            params.gravity = Gravity.CENTER;
            params.width = dm.widthPixels * 3 / 5;
            params.height = dm.widthPixels * 3 / 5;
            mProgressDialog.getWindow().setAttributes(params);
            LogUtils.e("showWaitDialog---------------------------------------------");
        }
    }

    /**
     * Horizontal progress dialog from 0 to 100 whose Cancel button calls l. Back and outside taps
     * do not close it.
     */
    private void showProgressDialog(String title, DialogInterface.OnClickListener l) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", l);
        if (null != mProgressDialog && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Starts the shared blink on the given view. Starting it on another view moves the same
     * animation object there.
     */
    private void setFlickerAnumation(ImageView view) {
        if (null == mAnimRepeatFlicker) {
            mAnimRepeatFlicker = new AlphaAnimation(0.0f, 1.0f);
            mAnimRepeatFlicker.setDuration(500); //闪烁时间间隔
            mAnimRepeatFlicker.setInterpolator(new LinearInterpolator()); //表示时间为线性函数
            mAnimRepeatFlicker.setRepeatCount(Animation.INFINITE); //表示重复次数为无限次
            mAnimRepeatFlicker.setRepeatMode(Animation.REVERSE); //表示重复模式为恢复，即闪烁完后恢复原样
        }

        if (null != view && null != mAnimRepeatFlicker) {
            view.startAnimation(mAnimRepeatFlicker);
        }
    }

    private int preAppStatus = -1;
    private int curAppStatus = 1;
    private boolean mToolBarIsShowing = true;
    /**
     * Event-area sizes from the last SD capacity reply. They are kept between replies, so a reply
     * without one of the keys reuses the earlier value.
     */
    private long totalEventCapacity = 0;
    private long freeEventCapacity = 0;
    private int fromSDEventCapacity = 0;
    private boolean ambaReplied = false;
    /**
     * Set by wifiDone. The first Amba reply that follows consumes it, so only that reply sets
     * ambaReplied.
     */
    private boolean isWifiDone = false;
    /**
     * Set when the camera reports another client, and read by every Amba button before sending a
     * command.
     */
    private boolean isOtherConnexted = false;
    private ImageView amba_app_status;
    private TimeCount time;
    /**
     * Records which caller started the live stream, for logging only.
     */
    private String startLiveStreamFrom = "onResume";
    private boolean ambaOpenVideoStream = false;
    /**
     * Static, set in onResume and cleared in onPause. The SD capacity warning and the capacity
     * query run only while this screen is in front.
     */
    private static boolean isInMainActivity = true;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.e("onConfigurationChanged---------------------");
        if (BaseApplication.getIntance().getIsAmba()) {
            if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == getRequestedOrientation())
            {
                // The old status image is blanked before its layout is replaced.
                if (null != amba_app_status) {
                    amba_app_status.setImageResource(R.drawable.temp);
                }
                setContentView(R.layout.activity_main);
                initPortView();
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.getAmbaVideoResolution();
                    mReceivedDvrDataService.getMicPhoneStatus();
                    fromSDEventCapacity = 1;
                    mReceivedDvrDataService.ambaGetSDStatus();
                }
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            {
                if (null != amba_app_status) {
                    amba_app_status.setImageResource(R.drawable.temp);
                }
                setContentView(R.layout.activity_scrool_full_amba);
                initLandView();
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.getAmbaVideoResolution();
                    mReceivedDvrDataService.getMicPhoneStatus();
                    fromSDEventCapacity = 1;
                    mReceivedDvrDataService.ambaGetSDStatus();
                }
            }
        }
    }

    /**
     * True only when Wi-Fi is connected and the SSID contains the camera marker. A null SSID
     * counts as not connected.
     */
    private boolean getWifiCon() {
        if (linkWifi.isWifiConn()) {
            String ssid = linkWifi.getSSIDByNetWorkId();
            if (ssid != null && ssid.contains("TOYOTA_DVR")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Channel callbacks are posted to the UI thread, because the handlers touch views, dialogs and
     * toasts. The final parameters let the Runnable capture them.
     */
    public void mainActivityOnChannelEvent(final int type, final Object param, final String... array) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 1024..1026 are stream channel events, everything else comes from the command channel
                if (type != IChannelListener.STREAM_CHANNEL_EVENT_BUFFERING && type != IChannelListener.STREAM_CHANNEL_EVENT_PLAYING && type != IChannelListener.STREAM_CHANNEL_ERROR_PLAYING) {
                    handleCmdChannelEvent(type, param, array);
                } else {
                    handleStreamChannelEvent(type, param);
                }
            }
        });
    }

    /**
     * Codes of 80 and above are errors handled by handleCmdChannelError. The others are dispatched
     * by code. param is a JSONObject for some events and a JSON string for others, so each case
     * casts it in its own way, and most cases only print a parse failure.
     */
    private void handleCmdChannelEvent(int type, Object param, String... array) {
        if (type >= 80) {
            handleCmdChannelError(type, param);
            return;
        }
        switch (type) {
            case IChannelListener.CMD_CHANNEL_EVENT_GET_SETTING:
                try {
                    JSONObject object = (JSONObject) param;
                    if (object.has("rval")) {
                        // A negative rval means the camera refused. Otherwise the type field
                        // selects app_status (record image or the unrec image), video_resolution
                        // (two exact strings map to 720 and 1080, and any other string leaves the
                        // text) or micphone (icon and cached On/Off value).
                        if (object.getInt("rval") < 0) {
                            showAlertDialog("Warning", "Setting is not support by remote camera !");
                        } else {
                            LogUtils.e(TAG, "CMD_CHANNEL_EVENT_GET_SETTING==" + param);
                            if (object.getString("type").equals("app_status")) {
                                if (object.getString("param").equals("record")) {
                                    if (null != amba_app_status) {
                                        showImageDrawable(R.drawable.rec_vertical, amba_app_status);
                                        amba_app_status.setVisibility(View.VISIBLE);
                                    }
                                } else if (null != amba_app_status) {
                                    showImageDrawable(R.drawable.unrec_vertical, amba_app_status);
                                    amba_app_status.setVisibility(View.VISIBLE);
                                }
                            } else if (object.getString("type").equals("video_resolution")) {
                                String resolution = object.getString("param");
                                if (resolution != null) {
                                    if (resolution.equals("1280x720 30P 16:9")) {
                                        resolution_status.setText(getResources().getString(R.string.resulution_720));
                                    } else if (resolution.equals("HDR 1920x1080 30P 16:9")) {
                                        resolution_status.setText(getResources().getString(R.string.resulution_1080));
                                    }
                                }
                            } else if (object.getString("type").equals("micphone")) {
                                // The micphone reply is what ends the toggle started in
                                // onMuteBtnClick, so the loading dialog closes here.
                                if (null != mLoadingDialog && mLoadingDialog.isShowing()) {
                                    mLoadingDialog.dismiss();
                                }
                                String micphone = object.getString("param");
                                if (micphone != null) {
                                    if ("On".equals(micphone)) {
                                        showImageDrawable(R.drawable.record_open_volume_vertical_, setting_volume);
                                        // The cached value decides the next toggle direction in
                                        // onMuteBtnClick.
                                        PrefUtils.setString(mContext, "amba.volume.off.on.pref.key", "On");
                                    } else {
                                        showImageDrawable(R.drawable.record_close_volume_vertical_, setting_volume);
                                        PrefUtils.setString(mContext, "amba.volume.off.on.pref.key", "Off");
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_LOG:
                if (null != mReceivedDvrDataService) {
                    mReceivedDvrDataService.debugLastCmdResponse((String) param);
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_SHOW_ALERT:
                showAlertDialog("Warning", (String) param);
                break;
            // These three events only close the wait and alert dialogs.
            case 5:
            case 13:
            case 35:
                dismissDialog();
                break;
            case 10:
                try {
                    // A negative rval goes to showAlertDialog as a warning.
                    if (((JSONObject) param).getInt("rval") < 0) {
                        showAlertDialog("Warning", "Setting is not support by remote camera !");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_SET_SETTING:
                try {
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_SET_SETTING==" + param);
                    JSONObject object = (JSONObject) param;
                    // Only a successful reply with msg_id 2 for micphone queries the microphone
                    // again. Its GET reply then updates the icon and closes the loading dialog.
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && object.getInt("msg_id") == 2) {
                        String settingType = object.getString("type");
                        if (settingType != null && "micphone".equals(settingType) && null != mReceivedDvrDataService) {
                            mReceivedDvrDataService.getMicPhoneStatus();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_GET_SPACE:
                LogUtils.e(TAG, "CMD_CHANNEL_EVENT_GET_SPACE==" + param);
                try {
                    JSONObject object = new JSONObject((String) param);
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && object.getInt("msg_id") == 5) {
                        // Integer division by 1024 rounds down: 3000000 becomes 2929.
                        int space = object.getInt("param");
                        BaseApplication.getIntance().setCapacity(space / 1024);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_GET_DEVINFO:
                try {
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_GET_DEVINFO====" + param);
                    JSONObject object = (JSONObject) param;
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && 11 == object.getInt("msg_id")) {
                        // If a version key is absent, null is stored for it.
                        String mcuVersion = object.has("mcu_fw_ver") ? object.getString("mcu_fw_ver") : null;
                        String socVersion = object.has("soc_fw_ver") ? object.getString("soc_fw_ver") : null;
                        BaseApplication.getIntance().setAmbaMcuVersion(mcuVersion);
                        BaseApplication.getIntance().setAmbaSocVersion(socVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_START_SESSION:
                // A positive id starts the live stream. -3 shows the other-client tip. Any reply
                // here also starts one more chain of the tick loop.
                int sessionId = (Integer) param;
                // The id is stored before the checks, so a zero or negative reply also clears any
                // earlier session id.
                mSessionId = sessionId;
                if (sessionId > 0) {
                    mReceivedDvrDataService.startLiveStream("CMD_CHANNEL_EVENT_START_SESSION");
                    startLiveStreamFrom = "CMD_CHANNEL_EVENT_START_SESSION";
                } else if (-3 == sessionId) {
                    showAmbaSDTipDialog("otherconnected");
                }
                if (isWifiDone) {
                    ambaReplied = true;
                    isWifiDone = false;
                }
                myHandler.sendEmptyMessage(1);
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_STOP_SESSION:
                // The stop reply overwrites the id with its param.
                mSessionId = (Integer) param;
                break;
            case 36:
                // Any non-zero param counts as failure.
                showAlertDialog("Info", ((Integer) param) != 0 ? "Set_Attribute failed" : "Set_Attribute OK");
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_TAKE_PHOTO:
                try {
                    JSONObject object = new JSONObject((String) param);
                    if (object.has("rval") && object.has("msg_id")) {
                        // Success needs rval 0 and msg_id 769. Any other pair shows the card-full
                        // failure toast, and a reply without either key shows nothing.
                        if (object.getInt("rval") == 0 && object.getInt("msg_id") == 769) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.tip_snapshot_ok), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.tip_snapshot_cardfull_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_APP_STATUS:
                try {
                    String status = (String) param;
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_GET_APP_STATUS==" + status);
                    // The status is matched as raw text, so the reply must contain exactly this
                    // key order with no spaces. Any other text falls to the blank-image branch.
                    if (status.contains("\"msg_id\":7,\"type\":\"app_status\",\"param\":\"record\"")) {
                        if (null != amba_app_status) {
                            amba_app_status.setVisibility(View.VISIBLE);
                            // Recording starts the blink on the current status image again.
                            setFlickerAnumation(amba_app_status);
                        }
                        LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_GET_APP_STATUS==VISIBLEVISIBLEVISIBLE");
                    } else {
                        if (null != amba_app_status) {
                            amba_app_status.setImageResource(R.drawable.temp);
                        }
                        LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_GET_APP_STATUS==GONEGONEGONEGONEGONEGONEGONE");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_URGENT_RECORD:
                LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_URGENT_RECORD==" + param);
                try {
                    JSONObject object = new JSONObject((String) param);
                    if (object.has("rval") && object.has("msg_id")) {
                        // Success needs rval 0 and msg_id 517. Any other pair shows the failure
                        // toast.
                        if (object.getInt("rval") == 0 && object.getInt("msg_id") == 517) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.urgent_record_ok), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.urgent_record_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 53:
                try {
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_SD_STATUES==" + param);
                    JSONObject object = new JSONObject((String) param);
                    // Only a successful reply with msg_id 1290 passes its status word to
                    // handleAmbaSDStatus.
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && 1290 == object.getInt("msg_id")) {
                        handleAmbaSDStatus(object.getString("status"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_SD_STATUS:
                try {
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_GET_SD_STATUES==" + param);
                    JSONObject object = new JSONObject((String) param);
                    // Same handling as event 53, but the reply must carry msg_id 268435463.
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && 268435463 == object.getInt("msg_id")) {
                        handleAmbaSDStatus(object.getString("status"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_SD_CAPACITY:
                try {
                    LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_GET_SD_CAPACITY----param==" + param);
                    JSONObject object = new JSONObject((String) param);
                    // Only a successful reply with msg_id 268435464 updates the stored sizes.
                    if (object.has("rval") && object.has("msg_id") && object.getInt("rval") == 0 && 268435464 == object.getInt("msg_id")) {
                        if (object.has("total")) {
                            totalEventCapacity = object.getLong("total");
                        }
                        if (object.has("free")) {
                            freeEventCapacity = object.getLong("free");
                        }
                        // Warn when less than 10% of the event space is left
                        if (freeEventCapacity < totalEventCapacity * 0.1 && isInMainActivity) {
                            showAmbaSDTipDialog("eventfull");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the status word in BaseApplication, where the Amba button checks read it, and then
     * reacts. normal asks for the app status after 1000 ms. Each error word sets its status image,
     * appends a line to errorlog.txt and opens the matching tip. An unknown word changes nothing,
     * not even the stored status.
     */
    private void handleAmbaSDStatus(String status) {
        if (TextUtils.equals(status, "normal")) {
            BaseApplication.getIntance().setAmbaSDStatus("normal");
            LogUtils.e(TAG, "SD_STATUES_NORMAL");
            // This Handler is created on the UI thread, because channel events reach here through
            // runOnUiThread, so the delayed task also runs there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (null != mReceivedDvrDataService) {
                        mReceivedDvrDataService.appStatus();
                        if (2 == fromSDEventCapacity && isInMainActivity) {
                            mReceivedDvrDataService.getSDEventCapacity("from.mainactivity");
                            // Set back to 1, so only the first normal reply after a session start
                            // queries the capacity.
                            fromSDEventCapacity = 1;
                        }
                    }
                }
            }, 1000);
        } else if (TextUtils.equals(status, "no card")) {
            BaseApplication.getIntance().setAmbaSDStatus("no card");
            LogUtils.e(TAG, "SD_STATUES_NO_CARD");
            if (null != amba_app_status) {
                showImageDrawable(R.drawable.nosd_vertical, amba_app_status);
            }
            FileUtil.saveContentToSdcard("errorlog.txt", "No Card\r\n");
            showAmbaSDTipDialog("no card");
        } else if (TextUtils.equals(status, "need format")) {
            BaseApplication.getIntance().setAmbaSDStatus("need format");
            LogUtils.e(TAG, "SD_STATUES_NEED_FORMAT");
            if (null != amba_app_status) {
                showImageDrawable(R.drawable.needformat_vertical, amba_app_status);
            }
            FileUtil.saveContentToSdcard("errorlog.txt", "Need to Format Card\r\n");
            showAmbaSDTipDialog("need format");
        } else if (TextUtils.equals(status, "write protect")) {
            BaseApplication.getIntance().setAmbaSDStatus("write protect");
            LogUtils.e(TAG, "SD_STATUES_WP");
            if (null != amba_app_status) {
                showImageDrawable(R.drawable.carderror_vertical, amba_app_status);
            }
            FileUtil.saveContentToSdcard("errorlog.txt", "Write Protect\r\n");
            showAmbaSDTipDialog("write protect");
        } else if (TextUtils.equals(status, "fragment")) {
            BaseApplication.getIntance().setAmbaSDStatus("fragment");
            LogUtils.e(TAG, "SD_STATUES_FRAGMENT");
            if (null != amba_app_status) {
                showImageDrawable(R.drawable.carderror_vertical, amba_app_status);
            }
            FileUtil.saveContentToSdcard("errorlog.txt", "Card Fragment\r\n");
            showAmbaSDTipDialog("fragment");
        } else if (TextUtils.equals(status, "full")) {
            BaseApplication.getIntance().setAmbaSDStatus("full");
            LogUtils.e(TAG, "SD_STATUES_FULL");
            if (null != amba_app_status) {
                showImageDrawable(R.drawable.cardfull_vertical, amba_app_status);
            }
            FileUtil.saveContentToSdcard("errorlog.txt", "Card Full\r\n");
            showAmbaSDTipDialog("full");
        }
    }

    /**
     * Buffering (1024) opens a wait dialog while on the camera Wi-Fi. Playing (1025) starts the
     * stream view 500 ms later and closes that dialog. An error (1026) closes it and stops the
     * live stream.
     */
    private void handleStreamChannelEvent(int type, Object param) {
        switch (type) {
            case IChannelListener.STREAM_CHANNEL_EVENT_BUFFERING:
                ambaOpenVideoStream = true;
                LogUtils.e("startLiveStream STREAM_CHANNEL_EVENT_BUFFERING===1024");
                if (BaseApplication.getIntance().getIsAmba() && getWifiCon()) {
                    showWaitDialog(getResources().getString(R.string.buffer_ing));
                }
                break;
            case IChannelListener.STREAM_CHANNEL_EVENT_PLAYING:
                LogUtils.e("startLiveStream STREAM_CHANNEL_EVENT_PLAYING===1025");
                LogUtils.e("CAM", "start-----mAmbaStreamView---22222222222222222222222---startLiveStreamFrom==" + startLiveStreamFrom);
                if (BaseApplication.getIntance().getIsAmba() && getWifiCon()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the stream view is gone by the time the delay ends, the wait
                            // dialog stays open until another event closes it.
                            if (null != mAmbaStreamView) {
                                mAmbaStreamView.start();
                                dismissDialog();
                            }
                        }
                    }, 500);
                }
                break;
            case IChannelListener.STREAM_CHANNEL_ERROR_PLAYING:
                LogUtils.e("startLiveStream STREAM_CHANNEL_ERROR_PLAYING===1026");
                if (BaseApplication.getIntance().getIsAmba()) {
                    if (getWifiCon()) {
                        dismissDialog();
                    }
                    if (null != mReceivedDvrDataService) {
                        // The live stream is stopped even off the camera Wi-Fi, but the dialog is
                        // closed only on it.
                        mReceivedDvrDataService.stopLiveStream("STREAM_CHANNEL_ERROR_PLAYING");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Invalid-token and bad-reply errors count as an answer for the pending Amba decision. A
     * broken channel resets the camera connection. A held session shows the other-client tip and
     * also counts as an answer.
     */
    private void handleCmdChannelError(int type, Object param) {
        switch (type) {
            case IChannelListener.CMD_CHANNEL_ERROR_INVALID_TOKEN:
            case IChannelListener.CMD_CHANNEL_ERROR_BAD_REPLY:
                if (isWifiDone) {
                    ambaReplied = true;
                    isWifiDone = false;
                }
                break;
            case IChannelListener.CMD_CHANNEL_ERROR_BROKEN_CHANNEL:
                resetRemoteCamera();
                break;
            case IChannelListener.CMD_CHANNEL_ERROR_SESSION_HELD:
                showAmbaSDTipDialog("otherconnected");
                if (isWifiDone) {
                    ambaReplied = true;
                    isWifiDone = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without a bound service nothing is reset.
     */
    private void resetRemoteCamera() {
        if (null != mReceivedDvrDataService) {
            mReceivedDvrDataService.reset();
        }
    }

    /**
     * Returns null when the asset cannot be opened. The text is decoded by getString.
     */
    public String initAssets(String fileName) {
        String content;
        try {
            content = getString(getAssets().open(fileName));
        } catch (IOException e) {
            e.printStackTrace();
            content = null;
        }
        return content;
    }

    /**
     * Decodes as GBK and ends every line, the last one too, with "\n". "a\r\nb" becomes "a\nb\n",
     * and an empty stream gives "". The stream is closed at the end.
     */
    public static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            inputStreamReader = null;
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer buffer = new StringBuffer("");
        // This try-with-resources form uses an existing variable, a Java 9 feature. Closing the
        // reader also closes the wrapped stream.
        try (reader) {
            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
}
