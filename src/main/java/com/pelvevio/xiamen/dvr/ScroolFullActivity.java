/*
 * Runs a full-screen live view fed by ReceivedDvrDataService: it binds the service and registers a
 * callback through which the service pushes video frames, audio state, resolution, recording state
 * and SD card events, and the frames go into the VideoView's buffer. The top and bottom toolbars
 * toggle on a tap of the middle layout and hide themselves after four seconds unless the lock
 * button is on. One weakly held Handler runs all timed work, including the clock and Wi-Fi text
 * refreshed each second. Video is started both in onResume and when the binding completes, because
 * the first onResume comes before the asynchronous bind returns; isBackFromFileListActivity, set
 * in onActivityResult, makes both skip that restart after returning from the SD file list.
 */
package com.pelvevio.xiamen.dvr;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltavo.stkcamviewer.ListFileActivity;
import com.eltavo.stkcamviewer.VideoView;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScroolFullActivity extends BaseActivity{

    private static final String TAG = "ScroolFullActivity";

    private Context mContext;

    /**
     * Screen size read once in onCreate; showTipDialog sizes its dialog from widthPixels.
     */
    private DisplayMetrics dm;

    /**
     * 左上角
     */
    private LinearLayout left_layout;
    /**
     * 实时时间文字控件
     */
    private TextView real_time;
    /**
     * 分辨率大小
     */
    private TextView resolution_mode;
    /**
     * wifi连接状态
     */
    private TextView wifi_statues;
    /**
     * 右上角
     */
    private LinearLayout lock_layout;
    private ImageView lock_layout_image;
    /**
     * 中间层
     */
    private RelativeLayout screen_full_layout;

    /**
     * 视频控件
     */
    public VideoView videoView;

    /**
     * Shown instead of videoView when BaseApplication reports a non-zero getResLogin(); see
     * onRecServiceConnected.
     */
    private RelativeLayout network_error_layout;
    private ImageView neteork_error_imageview;

    /**
     * 顶部RelativeLayout
     */
    private RelativeLayout tip_layout;
    /**
     * 底部LinearLayout
     */
    private LinearLayout function_layout;
    /**
     * 底部声音控制
     */
    private LinearLayout setting_volume;
    private ImageView setting_volume_image;

    /**
     * 紧急录制
     */
    private LinearLayout urgent_record_landspace;
    private ImageView urgent_record_landspace_image;

    /**
     * 底部拍照
     */
    private LinearLayout take_photo_landspace;
    private ImageView take_photo_landspace_image;

    /**
     * 底部本地文件
     */
    private LinearLayout local_video_landspace;
    private ImageView local_video_landspace_image;

    /**
     * sd卡文件
     */
    private LinearLayout sd_file_landspace;
    private ImageView sd_file_landspace_image;


    private LinkWifi linkWifi;

    /**
     * Holds the most recent dialog built by showTipDialog; it is not reset to null after being
     * dismissed.
     */
    private AlertDialog dialog;

    /**
     * Whichever loading dialog was built last; the volume switch and the SD format each create a
     * new one, and the audio, failure and fmtSDTip callbacks close the current one.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Set when the binding connects and cleared on disconnect; every use checks for null because
     * clicks and lifecycle calls can come before binding finishes.
     */
    private ReceivedDvrDataService mReceivedDvrDataService;//服务

    /**
     * Set by onActivityResult for request code 3, which Android delivers before the following
     * onResume, so that onResume skips the video restart; onResume and onRecServiceConnected clear
     * it again.
     */
    private boolean isBackFromFileListActivity = false;

    /**
     * Last recording state from the service's getRecstate callback. It starts at 6, which no
     * button check rejects, so until the service reports a state only the connection check can
     * block a command. Values 3, 7 and 8 block every checked button, and 5 also blocks the volume
     * button, each with its own toast.
     */
    private int recstate = 6;

    /**
     * True from the bindService call until doUnbindService, so unbinding happens at most once per
     * bind.
     */
    private boolean mIsBound= false;//是否绑定了服务

    private Animation mAnimSlideInBottom;
    private Animation mAnimSlideOutBottom;
    private Animation mAnimSlideInTop;
    private Animation mAnimSlideOutTop;

    /**
     * Time of the last accepted tap for each debounced button; starting at 0 lets the first tap
     * through.
     */
    private long volumeLastClickTime = 0; // last click volume button time
    private long takePhotoLastClickTime = 0; // last click take photo button time
    private long urgentRecordLastClickTime = 0; // last click urgent record button time

    /**
     * While true, showTool and hideTool return at once, so the toolbars stay as they are.
     */
    private boolean isLock = false;
    /**
     * Decides which way a tap on the middle layout goes; starts true, so the first tap hides the
     * bars.
     */
    private boolean mToolBarIsShowing = true;
    /**
     * Milliseconds the toolbars stay up before MSG_HIDE_TOOLBAR fires.
     */
    private static final int DEFAULT_TIME_OUT = 4000;
    private static final int MSG_HIDE_TOOLBAR = 2;
    private static final int MSG_SHOW_TOOLBAR = 3;

    private MyHandler myHandler = new MyHandler(this);

    /**
     * Does the screen's timed work on the thread that created the activity: message 1 updates the
     * clock and Wi-Fi text and queues itself again after 1000 ms, while MSG_HIDE_TOOLBAR and
     * MSG_SHOW_TOOLBAR call hideTool and showTool. The activity is reachable only through a
     * WeakReference, so a pending message does not keep a destroyed activity alive; once it is
     * collected, messages are ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<Context> reference;

        public MyHandler(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ScroolFullActivity activity = (ScroolFullActivity) reference.get();
            if(activity != null) {
                switch (msg.what){
                    case 1:
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss ");
                        Date date = new Date(System.currentTimeMillis());
                        String dateTime = formatter.format(date);
                        activity.real_time.setText(dateTime);
                        // Recomputed from LinkWifi on every tick, so the text follows connection
                        // changes within about a second.
                        if(activity.linkWifi.isWifiConn()){
                            activity.wifi_statues.setText(activity.getResources().getString(R.string.wifi_connect_ok));
                        }else {
                            activity.wifi_statues.setText(activity.getResources().getString(R.string.wifi_connect_faile));
                        }
                        // Re-queuing keeps the loop going; it stops only when onDestroy removes
                        // all messages.
                        activity.myHandler.sendEmptyMessageDelayed(1, 1000);
                        break;
                    case MSG_HIDE_TOOLBAR:
                        activity.hideTool();
                        break;
                    case MSG_SHOW_TOOLBAR:
                        activity.showTool();
                        break;
                    default:
                        break;
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        //获取屏幕信息
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // requestWindowFeature has to come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scrool_full);
        initToolsAnimation();
        initView();
        // bindService returns at once and the service arrives later in onServiceConnected, so
        // mReceivedDvrDataService is normally still null in the onResume that follows.
        doBindService();
        linkWifi = new LinkWifi(mContext);
        // Sent last because the first tick reads linkWifi, created just above.
        myHandler.sendEmptyMessage(1);

    }

    public void initToolsAnimation() {
        mAnimSlideOutBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_bottom);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
        mAnimSlideInBottom = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_bottom);
        mAnimSlideInTop = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_top);
    }

    /**
     * Called from onDestroy; showTool and hideTool check each animation for null, so later calls
     * still change visibility, only without sliding.
     */
    private void clearToolsAnimZero(){
        if(mAnimSlideOutBottom!=null){
            mAnimSlideOutBottom=null;
        }
        if(mAnimSlideOutTop!=null){
            mAnimSlideOutTop=null;
        }
        if(mAnimSlideInBottom!=null){
            mAnimSlideInBottom=null;
        }
        if(mAnimSlideInTop!=null){
            mAnimSlideInTop=null;
        }
    }

    /**
     * Makes both bars visible, queues the auto-hide, then slides them in; does nothing while
     * locked. Example: showTool at t = 0 posts MSG_HIDE_TOOLBAR for t = 4000 ms, when hideTool
     * runs unless the lock was switched on in the meantime.
     */
    private void showTool() {
        if (!isLock) {
            tip_layout.setVisibility(View.VISIBLE);
            function_layout.setVisibility(View.VISIBLE);
            myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);
            try {
                if(mAnimSlideInTop!=null){
                    tip_layout.startAnimation(mAnimSlideInTop);
                }
                if(mAnimSlideInBottom!=null){
                    function_layout.startAnimation(mAnimSlideInBottom);
                }
                mToolBarIsShowing = true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hides both bars and drops any pending auto-hide, so a stale message cannot hit the bars
     * after they are shown again; does nothing while locked.
     */
    private void hideTool() {
        if (!isLock) {
            tip_layout.setVisibility(View.GONE);
            function_layout.setVisibility(View.GONE);
            myHandler.removeMessages(MSG_HIDE_TOOLBAR);
            try {
                if(mAnimSlideOutTop!=null){
                    tip_layout.startAnimation(mAnimSlideOutTop);
                }
                if(mAnimSlideOutBottom!=null){
                    function_layout.startAnimation(mAnimSlideOutBottom);
                }
                mToolBarIsShowing = false;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                LogUtils.e(TAG,"--hideTool--e===="+e);
            }
        }
    }


    /**
     * Looks up every view, wires each button to its listener and paints the button images through
     * showImageDrawable; ends by queuing the first auto-hide, so the bars go away four seconds
     * after start.
     */
    private void initView(){
        videoView = (VideoView)findViewById(R.id.videoView);
        videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        network_error_layout = (RelativeLayout)findViewById(R.id.network_error_layout);
        neteork_error_imageview = (ImageView)network_error_layout.findViewById(R.id.network_error);
        // If the error layout lacks this child, its image is simply not set.
        if(neteork_error_imageview != null){
            showImageDrawable(R.drawable.no_wifi_vertical,neteork_error_imageview);
        }

        /**
         * 左上角
         */
        left_layout = (LinearLayout) findViewById(R.id.left_layout);
        // Tapping the top-left area closes this screen.
        left_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 顶部textview
         *
         */
        real_time = (TextView) findViewById(R.id.real_time);
        resolution_mode = (TextView) findViewById(R.id.resolution_mode);
        wifi_statues = (TextView) findViewById(R.id.wifi_statues);

        /**
         * 右上角
         */
        lock_layout = (LinearLayout)findViewById(R.id.lock_layout);
        lock_layout.setOnClickListener(onLockLayoutBtnClick);
        lock_layout_image = (ImageView) findViewById(R.id.lock_layout_image);
        showImageDrawable(R.drawable.unlock,lock_layout_image);

        /**
         * 底部布局
         */
        //紧急录制
        urgent_record_landspace = (LinearLayout) findViewById(R.id.urgent_record_landspace);
        urgent_record_landspace.setOnClickListener(onUrgentRecordBtnClick);
        urgent_record_landspace_image = (ImageView) findViewById(R.id.urgent_record_landspace_image);
        showImageDrawable(R.drawable.urgent_record_land,urgent_record_landspace_image);
        //声音控制
        setting_volume = (LinearLayout) findViewById(R.id.setting_volume);
        setting_volume.setOnClickListener(onMuteBtnClick);
        setting_volume_image = (ImageView) findViewById(R.id.setting_volume_image);
        showImageDrawable(R.drawable.record_close_volume_vertical_,setting_volume_image);
        //一键拍照
        take_photo_landspace = (LinearLayout) findViewById(R.id.take_photo_landspace);
        take_photo_landspace.setOnClickListener(onTakePhotoBtnClick);
        take_photo_landspace_image = (ImageView) findViewById(R.id.take_photo_landspace_image);
        showImageDrawable(R.drawable.take_photo_land,take_photo_landspace_image);
        //本地文件夹
        local_video_landspace = (LinearLayout) findViewById(R.id.local_video_landspace);
        local_video_landspace.setOnClickListener(onLocalFileBtnClick);
        local_video_landspace_image = (ImageView) findViewById(R.id.local_video_landspace_image);
        showImageDrawable(R.drawable.local_video_land,local_video_landspace_image);

        //sd卡文件列表
        sd_file_landspace = (LinearLayout) findViewById(R.id.sd_file_landspace);
        sd_file_landspace.setOnClickListener(onListFileBtnClick);
        sd_file_landspace_image = (ImageView) findViewById(R.id.sd_file_landspace_image);
        showImageDrawable(R.drawable.sd_card_land,sd_file_landspace_image);

        tip_layout = (RelativeLayout) findViewById(R.id.tip_layout);
        function_layout = (LinearLayout) findViewById(R.id.function_layout);

        screen_full_layout = (RelativeLayout) findViewById(R.id.screen_full_layout);
        screen_full_layout.setOnClickListener(onScreenFullBtnClick);

        myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);
    }

    /**
     * Toggles the lock and swaps its icon. Locking leaves the bars as they are, since a pending
     * hide then finds hideTool blocked. Unlocking re-queues the auto-hide only when both bars are
     * visible, so visible bars still go away four seconds later.
     */
    private View.OnClickListener onLockLayoutBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isLock = !isLock;
            if (isLock) {
                showImageDrawable(R.drawable.lock,lock_layout_image);
            } else {
                showImageDrawable(R.drawable.unlock,lock_layout_image);
                if (tip_layout != null && function_layout != null
                        && tip_layout.getVisibility() == View.VISIBLE
                        && function_layout.getVisibility() == View.VISIBLE) {
                    myHandler.sendEmptyMessageDelayed(MSG_HIDE_TOOLBAR, DEFAULT_TIME_OUT);
                }
            }
        }
    };

    /**
     * Toggles the bars from mToolBarIsShowing; while locked both calls return early, so the tap
     * has no effect.
     */
    private View.OnClickListener onScreenFullBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mToolBarIsShowing) {
                hideTool();
            } else {
                showTool();
            }
        }
    };

    /**
     * Switches device audio. Taps within 800 ms of the last accepted one are ignored: with the
     * last accepted at 10,000 ms, a tap at 10,500 is dropped (500 is not above 800), while one at
     * 10,900 passes (900) and becomes the new reference.
     */
    private View.OnClickListener onMuteBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long currentTime = System.currentTimeMillis();
            LogUtils.e(TAG,"声音控制11111111");
            if ((currentTime - volumeLastClickTime) > 800) {
                volumeLastClickTime = currentTime;
                LogUtils.e(TAG,"声音控制222222");
                // Checked before the state tests, so with no connection only the link error toast
                // appears.
                if(!ReceivedDvrDataService.m_bConnectedOK){
                    Toast.makeText(mContext,getResources().getString(R.string.warning_oplinkerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each rejected state stops the switch with its own toast; 5 is checked only for
                // this button.
                if(recstate == 3){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_nosd),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 5){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_snapping),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 7){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_sdwrerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 8){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_needformat),Toast.LENGTH_SHORT).show();
                    return;
                }
                mLoadingDialog = new LoadingDialog(mContext,getResources().getString(R.string.audio_record_switch));
                mLoadingDialog.setCanceledOnTouchOutside(true);
                // The stored preference picks the direction: "volume.off", also the default when
                // nothing is stored, sends openAudio(1, true); any other value sends openAudio(0,
                // true). The loading dialog is shown only when the service is bound and stays
                // until showAudioStatusImage or showAudioFaile closes it.
                String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                    //由关闭声音变成打开声音
                    if(mReceivedDvrDataService != null){
                        mReceivedDvrDataService.openAudio(1, true);
                        if(mLoadingDialog != null){
                            mLoadingDialog.show();
                        }
                    }
                }else{
                    if(mReceivedDvrDataService != null){
                        mReceivedDvrDataService.openAudio(0, true);
                        if(mLoadingDialog != null){
                            mLoadingDialog.show();
                        }
                    }
                }
            }
        }
    };

    /**
     * Same connection, state and 800 ms checks as the volume button, except that state 5 is not
     * rejected; then asks the service for urgentRecord.
     */
    private View.OnClickListener onUrgentRecordBtnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            long currentTime = System.currentTimeMillis();
            LogUtils.e(TAG,"紧急录制点击事件111111111111");
            if ((currentTime - urgentRecordLastClickTime) > 800) {
                urgentRecordLastClickTime = currentTime;
                LogUtils.e(TAG,"紧急录制点击事件2222222222222222222");
                if(!ReceivedDvrDataService.m_bConnectedOK){
                    Toast.makeText(mContext,getResources().getString(R.string.warning_oplinkerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 3){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_nosd),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 7){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_sdwrerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 8){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_needformat),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mReceivedDvrDataService != null){
                    mReceivedDvrDataService.urgentRecord();
                }
            }
        }
    };

    /**
     * Same gate as the urgent record button, with its own click timestamp, then calls takePhoto.
     */
    private View.OnClickListener onTakePhotoBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.e(TAG,"一键拍照1111111");
            long currentTime = System.currentTimeMillis();
            if ((currentTime - takePhotoLastClickTime) > 800) {
                takePhotoLastClickTime = currentTime;
                LogUtils.e(TAG,"一键拍照22222222");
                if(!ReceivedDvrDataService.m_bConnectedOK){
                    Toast.makeText(mContext,getResources().getString(R.string.warning_oplinkerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 3){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_nosd),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 7){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_sdwrerror),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(recstate == 8){
                    Toast.makeText(mContext,getResources().getString(R.string.tip_needformat),Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mReceivedDvrDataService != null){
                    mReceivedDvrDataService.takePhoto();
                }
            }
        }
    };

    /**
     * Opens the local file screen without the connection or state checks.
     */
    private View.OnClickListener onLocalFileBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext,AmbaLocalFileActivity.class);
            startActivity(intent);
        }
    };

    /**
     * No tap debounce here. After the usual checks it stops the service's recording thread and
     * pauses the stream, then opens ListFileActivity with request code 3, which onActivityResult
     * matches to resume through outOfFile rather than a full restart. If the service is not bound,
     * nothing happens.
     */
    private View.OnClickListener onListFileBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!ReceivedDvrDataService.m_bConnectedOK){
                Toast.makeText(mContext,getResources().getString(R.string.warning_oplinkerror),Toast.LENGTH_SHORT).show();
                return;
            }
            if(recstate == 3){
                Toast.makeText(mContext,getResources().getString(R.string.tip_nosd),Toast.LENGTH_SHORT).show();
                return;
            }
            if(recstate == 7){
                Toast.makeText(mContext,getResources().getString(R.string.tip_sdwrerror),Toast.LENGTH_SHORT).show();
                return;
            }
            if(recstate == 8){
                Toast.makeText(mContext,getResources().getString(R.string.tip_needformat),Toast.LENGTH_SHORT).show();
                return;
            }
            if(mReceivedDvrDataService != null){
                mReceivedDvrDataService.stopRecThread();
                mReceivedDvrDataService.avapiPause();
                Intent mIntent = new Intent(mContext,ListFileActivity.class);
                Bundle bundle=new Bundle();
                mIntent.putExtras(bundle);
                startActivityForResult(mIntent, 3);
            }
        }
    };


    /**
     * Unless returning from the file list, starts the video thread, asks for the resolution,
     * restores the volume icon from the preference and, when getResLogin() is 0, sets full-screen
     * mode and calls setSource. On the first run the service is normally not bound yet, so
     * onRecServiceConnected repeats these steps once it is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.e(TAG,"onResume");
        if(!isBackFromFileListActivity){
            if(mReceivedDvrDataService != null){
                mReceivedDvrDataService.startVideoThread();
                mReceivedDvrDataService.getResolution();
            }
            String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
            if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                showImageDrawable(R.drawable.record_close_volume_vertical_,setting_volume_image);
            } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                showImageDrawable(R.drawable.record_open_volume_vertical_,setting_volume_image);
            }
            if(BaseApplication.getIntance().getResLogin()==0){
                LogUtils.e(TAG,"onResume111111111111-----------");
                videoView.setDisplayMode(VideoView.SIZE_FULLSCREEN);
                videoView.setSource();
            }
        }
        // Cleared every time, so only the single onResume right after onActivityResult is skipped.
        isBackFromFileListActivity = false;
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; mIsBound is set right away, before the
     * connection arrives.
     */
    public void doBindService() {
        LogUtils.e(TAG,"bindService");
        bindService(new Intent(ScroolFullActivity.this, ReceivedDvrDataService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * The guard keeps a second call from passing an unbound connection to unbindService, which
     * Android rejects.
     */
    public void doUnbindService() {
        if (mIsBound) {
            unbindService(serviceConnection);
            LogUtils.e(TAG,"unbindService");
            mIsBound = false;
        }
    }

    /**
     * On connect it keeps the service, registers the callbacks below and then runs
     * onRecServiceConnected; on disconnect it only clears the reference, so later clicks and
     * lifecycle calls skip the service.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mReceivedDvrDataService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //服务与活动成功绑定
            LogUtils.e(TAG,"onServiceConnected");
            // The cast needs the binder to be the service's LocalBinder.
            mReceivedDvrDataService = ((ReceivedDvrDataService.LocalBinder)service).getService();
            //注册回调函数
            mReceivedDvrDataService.setScreenFullSTKData(new ReceivedDvrDataService.getScreenFullSTKData() {
                @Override
                public void getVideoData(byte[] video, final int size, final long timestamp) {
                    // Frames go straight to setVideoBuffer, which trims and fills the view's
                    // buffer.
                    setVideoBuffer(video,size,timestamp);
                }

                @Override
                public void getCmdOpenAudioTypeData(int volumeStatus) {
                    showAudioStatusImage(volumeStatus);
                }

                @Override
                public void openAudioFaile() {
                    showAudioFaile();
                }

                @Override
                public void getStkResolution(int resolution) {
                    setResolutionStatues(resolution);
                }

                @Override
                public void stkLinkStaues(int staues) {

                }

                @Override
                public void getRecstate(int statues) {
                    // Kept for the button checks and also handed to the view.
                    recstate = statues;
                    if(videoView != null){
                        videoView.setRecstate(statues);
                    }
                }

                @Override
                public void sdFileStopRecOk(int statues) {

                }

                @Override
                public void getMcardStatus() {
                    showMcardStatus();
                }

                @Override
                public void disMcardStatusDialog() {
                    dismissMcardStatusDialog();
                }

                @Override
                public void badCard(boolean isBad) {
                    if(videoView != null){
                        videoView.badCardStatus(isBad);
                    }
                }

                @Override
                public void fmtSDTip() {
                    // Only closes the current loading dialog if it is showing; it shows nothing
                    // itself.
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                }

                // Closes a loading dialog still shown and replaces it with the format progress
                // dialog, which fmtSDTip later closes.
                @Override
                public void showFmSDDialog() {
                    if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                        mLoadingDialog.dismiss();
                    }
                    mLoadingDialog = new LoadingDialog(mContext,getResources().getString(R.string.format_sd_card));
                    mLoadingDialog.setCanceledOnTouchOutside(true);
                    mLoadingDialog.show();
                }
            });
            //当前连接状态
            onRecServiceConnected();
        }
    };

    /**
     * Failure path of the volume switch: shows the rec_stop_faile toast and closes the loading
     * dialog if it is still up.
     */
    public void showAudioFaile(){
        Toast.makeText(mContext,getResources().getString(R.string.rec_stop_faile),Toast.LENGTH_SHORT).show();
        if(mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }

    public void dismissMcardStatusDialog(){
        if(dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Sets the volume icon from what the device reports, not from the preference: 0 shows the
     * closed icon and any other value the open one; both close the loading dialog.
     */
    public void showAudioStatusImage(int volumeStatus){
        if(volumeStatus == 0){
            showImageDrawable(R.drawable.record_close_volume_vertical_,setting_volume_image);
            if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }else{
            showImageDrawable(R.drawable.record_open_volume_vertical_,setting_volume_image);
            if(mLoadingDialog != null && mLoadingDialog.isShowing()){
                mLoadingDialog.dismiss();
            }
        }
    }

    /**
     * 3 shows the resulution_1080 text and 2 the resulution_720 text; any other value leaves the
     * previous text.
     */
    private void setResolutionStatues(int resolutionStatus){
        if(3 == resolutionStatus){//1080P
            resolution_mode.setText(getResources().getString(R.string.resulution_1080));
        }else if(2 == resolutionStatus){
            resolution_mode.setText(getResources().getString(R.string.resulution_720));
        }
    }

    /**
     * Frames are ignored while the view or its buffer is null. Holding videoView.vLock makes the
     * trim in DropPolicy and the insert one step against any other code that locks the same
     * object.
     */
    public void setVideoBuffer(byte[] data, int size, long timestamp) {
        if(videoView != null && videoView.gVideoBuffer != null){
            synchronized (videoView.vLock) {
                if (!DropPolicy(1)) {
                    videoView.gVideoBuffer.AddItem(data, 0, size, timestamp, 1);
                }
            }
        }

    }

    /**
     * Type 0 does nothing. Type 1 caps the buffer: the limit is 3, or
     * VideoBufferMax[VideoBufferIndex] when g_TimeStampSerialize is set; above it, one item is
     * removed and mVideoTimeOffset reset to 0. With limit 3 and 4 items queued, one goes and the
     * caller adds the new frame, giving 4 again. It returns false in every case, so the caller
     * always adds the frame.
     */
    public boolean DropPolicy(int type) {
        boolean drop = false;
        if (type == 0) {
            //do nothing
        } else if (type == 1) {
            int maxBuf = 3;
            if (VideoView.g_TimeStampSerialize) {
                maxBuf = VideoView.VideoBufferMax[VideoView.VideoBufferIndex];
            }

            if (videoView != null && videoView.gVideoBuffer != null) {
                if (videoView.gVideoBuffer.GetSize() > maxBuf) {
                    videoView.gVideoBuffer.RemoveItem();
                    videoView.mVideoTimeOffset = 0;
                }
            }
        }
        return drop;
    }

    /**
     * Runs once the binding arrives: shows the video view or the network error layout depending on
     * getResLogin(), then does the start-up steps the first onResume had to skip without a
     * service.
     */
    public void onRecServiceConnected(){
        LogUtils.e(TAG,"onServiceConnected---------");
        if(BaseApplication.getIntance().getResLogin()!=0){
            videoView.setVisibility(View.GONE);
            network_error_layout.setVisibility(View.VISIBLE);
        }else{
            videoView.setVisibility(View.VISIBLE);
            network_error_layout.setVisibility(View.GONE);
        }
        if(!isBackFromFileListActivity){
            if(mReceivedDvrDataService != null){
                mReceivedDvrDataService.startVideoThread();
                mReceivedDvrDataService.getResolution();
            }
            String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
            if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                showImageDrawable(R.drawable.record_close_volume_vertical_,setting_volume_image);
            } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                showImageDrawable(R.drawable.record_open_volume_vertical_,setting_volume_image);
            }
            if(BaseApplication.getIntance().getResLogin()==0){
                videoView.setDisplayMode(VideoView.SIZE_FULLSCREEN);
                videoView.setSource();
            }

        }
        isBackFromFileListActivity = false;
    }

    /**
     * Sets the image from a bitmap decoded by ReadBitMap rather than through setImageResource.
     */
    public void showImageDrawable(Integer drawableId, ImageView imageView) {
        imageView.setImageBitmap(ReadBitMap(mContext, drawableId));
    }

    /**
     * Decodes the raw resource file into an RGB_565 bitmap, two bytes a pixel with no alpha: a
     * 100×100 image takes 20,000 bytes instead of 40,000 with ARGB_8888. The stream is closed
     * afterwards; a failure to close is only printed.
     */
    public Bitmap ReadBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Unbinds, drops the animations and removes every pending message and callback of the handler,
     * since a null token matches all, which also ends the once-a-second clock loop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.e(TAG,"onDestroy");
        doUnbindService();
        clearToolsAnimZero();
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Stops the service's video thread and the view's playback whenever the screen leaves the
     * foreground, including when the file list or local file screen opens; onResume or
     * onActivityResult starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.e(TAG,"onPause ");
        if(mReceivedDvrDataService != null){
            mReceivedDvrDataService.stopVideoThread();
        }
        if(videoView != null){
            videoView.stopPlayback();
            videoView.setTempClear();
        }
    }

    /**
     * When getOkOutOfFileList() is true nothing happens here, and since the flag stays false the
     * next onResume does the full restart. Otherwise request code 3 sets the flag, calls outOfFile
     * on the service and restores the volume icon and video source; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG, "requestCode==" + requestCode + "   resultCode==" + resultCode);
        if (BaseApplication.getIntance().getOkOutOfFileList()) {

        } else {
            switch (requestCode) {
                case 3:
                    isBackFromFileListActivity = true;
                    LogUtils.e(TAG,"onActivityResult里面加载数据");
                    if(mReceivedDvrDataService != null){
                        mReceivedDvrDataService.outOfFile();
                        String on_off_volume = PrefUtils.getString(mContext, "volume.off.on.pref.key", "volume.off");
                        if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.off")) {
                            showImageDrawable(R.drawable.record_close_volume_vertical_,setting_volume_image);
                        } else if (!on_off_volume.isEmpty() && on_off_volume.equals("volume.on")) {
                            showImageDrawable(R.drawable.record_open_volume_vertical_,setting_volume_image);
                        }
                        if(BaseApplication.getIntance().getResLogin()==0){
                            videoView.setDisplayMode(VideoView.SIZE_FULLSCREEN);
                            videoView.setSource();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reached from the service's getMcardStatus callback; just opens the SD card tip dialog.
     */
    public void showMcardStatus(){
        showTipDialog();
    }

    /**
     * A dialog still shown is closed first, so only the latest is on screen and in the field, the
     * one dismissMcardStatusDialog and the buttons close. OK sends the format command and shows a
     * loading dialog that fmtSDTip closes. Cancel asks the service for the SD status again.
     */
    public void showTipDialog(){
        dismissMcardStatusDialog();
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView textView = (TextView)view.findViewById(R.id.show_dialog_alert_text);
        textView.setText(R.string.tip_errorsd);
        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(dialog != null){
                    dialog.dismiss();
                }
                if(mReceivedDvrDataService != null){
                    mReceivedDvrDataService.fmtSDCmd();
                    mLoadingDialog = new LoadingDialog(mContext,getResources().getString(R.string.format_sd_card));
                    mLoadingDialog.setCanceledOnTouchOutside(true);
                    mLoadingDialog.show();
                }
            }
        });
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(dialog != null){
                    dialog.dismiss();
                }
                if(mReceivedDvrDataService != null){
                    mReceivedDvrDataService.querySDStatues();
                }
            }
        });
        //创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setView(view);
        dialog = builder.create();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Both sizes come from the screen width captured in onCreate, in integer pixels: on a
        // 1080-pixel-wide screen the dialog is 1080*4/5 = 864 wide and 1080*3/5 = 648 high.
        lp.width = dm.widthPixels*4/5;
        lp.height = (dm.widthPixels*3)/5;
        dialog.getWindow().setAttributes(lp);
    }
}
