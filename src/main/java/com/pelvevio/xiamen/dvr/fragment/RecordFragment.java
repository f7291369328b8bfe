/*
 * Shows the live feed from a connected recorder in a VideoView and offers controls for sound,
 * photo, urgent recording, the SD file list, orientation and microphone gain. Button actions go to
 * the host through the startServiceToRec callback, while incoming frames arrive through
 * setVideoBuffer and setAudioBuffer, which trim the VideoView queues before each add. The login
 * result res, read in onResume, decides whether the video or a network-error layout is shown, and
 * gates setSource and gain commands. onPause stops playback, and onResume or lazyLoad restart it,
 * except right after the file list returns: onActivityResult has already restarted recording then,
 * so it sets a flag that makes onResume skip its own restart. A recording state passed in through
 * setRecstate blocks photo and urgent recording when it is 3 or 4.
 */
package com.pelvevio.xiamen.dvr.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;
import com.eltavo.stkcamviewer.ListFileActivity;
import com.eltavo.stkcamviewer.VideoView;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.base.LazyFragment;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Builds on LazyFragment, whose isVisible flag gates lazyLoad, and takes taps on the root layout
 * through onClick.
 */
public class RecordFragment extends LazyFragment implements View.OnClickListener {


    private String TAG = "RecordFragment";
//    计算时间差参考值
    public static final int SPACE_TIME = 800;
//    方向标志 竖屏
    public static final int VERTICAL = 1;
//    方向标志 横屏
    public static final int LANDSCAPE = 2;
    private static final int MSG_HIDE_TOOLBAR = 1;
    private static final int MSG_SHOW_TOOLBAR = 2;
//    声音控制，拍照，紧急录制，切换横屏
    private ImageView  record_volume_setting, record_take_photo, urgent_record, zooming , zooming_vertical;
//    record_sd_file sd卡文件夹，neteork_error_landscape_imageview 横屏显示网络错误的图片
//    record_sd_file_vertical 竖屏显示sd卡的文件夹
    private ImageView  record_sd_file,record_sd_file_vertical, neteork_error_landscape_imageview;
    private ImageView record_volume_setting_vertical, record_take_photo_vertical, record_urgent_record_vertical;
//    工具条
    private LinearLayout  bottomControlBar, toolbarBottom_vertical;
    private RelativeLayout record_sd_file_layout;
    private RelativeLayout record_volume_setting_layout;
    private RelativeLayout record_take_photo_layout;
//    network_error_landscape_layout 横屏显示网络错误的图片
    private RelativeLayout network_error_landscape_layout, fragment_record_layout;
    private RelativeLayout zooming_layout, zooming_vertical_layout;
    private RelativeLayout record_sd_file_vertical_layout;
    private RelativeLayout record_volume_setting_vertical_layout;
    private RelativeLayout record_take_photo_vertical_layout;
    private RelativeLayout record_urgent_record_layout;
    private RelativeLayout record_urgent_record_vertical_layout;
//录像区域
    public VideoView videoView;
    private DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类
    /**
     * The gain buttons and the seek bar send nothing unless this equals 2. Nothing in this class
     * changes it from 0, so the gain controls do nothing until other code sets it to 2.
     */
    public int m_curMicrophoneSupport = 0;// 麦克风是否支持
    private Animation mAnimSlideInBottom;// 工具条动画 向上移动底部显现
    private Animation mAnimSlideOutBottom;// 工具条动画 向下移动底部隐藏
    private Animation mAnimSlideInTop; // 工具条动画 向下移动顶部显现
    private Animation mAnimSlideOutTop; // 工具条动画 向上移动顶部隐藏
    /**
     * onClick reads this to choose between hideTool and showTool. It starts true.
     */
    private boolean mToolBarIsShowing = true;// 工具条打开状态
    /**
     * DropAudioPolicy uses this as its base audio limit. At 8000, queued audio is trimmed once it
     * passes 24000 bytes.
     */
    public static int g_AudioSampleRate = 8000;// 音频样本
    public static final int MSG_CMD_RESP = 0xa003;
    public static int g_SupportPlayback = 1;// 是否支持和显示录像文件
    public static long g_noFrameCount_global = 0;// 抓取没有画面的帧数
//    方向标记:初始竖屏
    public static int VERTICAL_LANDSCAPE = VERTICAL;
    private RelativeLayout  network_error_layout;
    private ImageView neteork_error_imageview;
    // 启动service录制音视频线程 方法回调 activity显示界面等
    public interface startServiceToRec{
        /**
         * Callbacks the host supplies. Every call site checks the listener for null, so no action
         * reaches the host until setStartServiceToRecListener has run.
         */
        void firstStartOnresume();
        void takePhoto();
        void startRec();
        void urgentRecord();
        void openAudio(int openFlag);
        void stopRec();
        void pauseRecord();
        void startReceivedThread();
        void startRecVideo();
    }
    private startServiceToRec startServiceToRecListener;
    /**
     * Set in onActivityResult for request code 3. Android delivers that result before onResume, so
     * the next onResume skips its restart, because recording was already restarted. onResume then
     * clears the flag.
     */
    private boolean isBackFromFileListActivity;// 是否从文件列表界面返回
//    读取资源图片并显示到image view
    public void showImageDrawable(Integer path, ImageView imageview){
        // Decodes the resource through ReadBitMap using mContext, so it must not run before
        // onAttach.
        imageview.setImageBitmap(ReadBitMap(mContext, path));
    }
    /**
     * Decodes a raw resource into a Bitmap with reduced-memory options and closes the stream
     * before returning.
     */
    public  Bitmap ReadBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel instead of ARGB_8888's 4 and keeps no alpha. For
        // example, a 200x200 icon takes 80000 bytes instead of 160000.
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        // decodeStream returns null when the data cannot be decoded, and that null is handed on to
        // setImageBitmap.
        Bitmap bitmap = BitmapFactory.decodeStream(is,null,opt);
        try {
            // A failure to close is only logged. The bitmap has already been decoded, so it is
            // still returned.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
//    拖动条
    private SeekBar paraSeek;
//        参数减少按钮 麦克风音量
    private ImageButton paraDecrease;
//    参数增加按钮 麦克风音量
    private ImageButton paraIncrease;
    private Context mContext;
    private static final int DEFAULT_TIME_OUT = 4000;
    /**
     * Becomes true only after initView has bound every view. lazyLoad returns early until then, so
     * it never touches unbound views.
     */
    private boolean isPrepared;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreate's initToolsAnimation loads animations through this context. onAttach always
        // runs before onCreate, so the context is set by then.
        mContext = context;
        LogUtils.e(TAG,"onAttach");
    }
    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.e(TAG,"onDetach");
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.e(TAG,"onCreate");
//        初始化动画
        initToolsAnimation();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.e(TAG,"onCreateView");
        // Built with memory caching off, disk caching on and RGB_565. In this class it is only
        // stored.
        options = new DisplayImageOptions.Builder().cacheInMemory(false) // 设置不缓存此内存
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        View view = inflater.inflate(R.layout.fragment_record, container, false);
//        初始化控件
        initView(view);
        // The flag is raised before lazyLoad, so if the fragment is already visible the startup
        // work runs now. Otherwise lazyLoad returns at its guard.
        isPrepared = true;
        lazyLoad();
        return view;
    }
    @Override
    protected void lazyLoad() {
        // Both conditions are required: views bound (isPrepared) and the fragment shown (isVisible
        // from LazyFragment).
        if(!isPrepared || !isVisible) {
            return;
        }
        LogUtils.e(TAG,"LazyLoad");
        if (startServiceToRecListener != null){
            startServiceToRecListener.firstStartOnresume();
        }
        // Tells the application that this fragment is current. fragmentInVisible clears the flag
        // again.
        BaseApplication.getIntance().setCurIsInRecordFragment(true);
        // A missing pref reads as "volume.off" and shows the closed icons. Any value other than
        // "volume.off" or "volume.on" leaves the icons as they are.
        String volumeType = PrefUtils.getString(mContext,  "volume.off.on.pref.key" , "volume.off");
        if (!volumeType.isEmpty() && volumeType.equals("volume.off")){
            showImageDrawable(R.drawable.record_close_volume,record_volume_setting );
            showImageDrawable(R.drawable.record_close_volume_vertical, record_volume_setting_vertical);
        }else if(!volumeType.isEmpty() && volumeType.equals("volume.on")){
            showImageDrawable(R.drawable.record_open_volume,record_volume_setting);
            showImageDrawable(R.drawable.record_open_volume_vertical, record_volume_setting_vertical);
        }
        // On the first call, made from onCreateView before any onResume, res still holds its
        // default 0, so setSource runs.
        if (res == 0){
            videoView.setSource();
        }
    }
    @Override
    protected void fragmentInVisible() {
        LogUtils.e(TAG,"fragmentInVisible");
        BaseApplication.getIntance().setCurIsInRecordFragment(false);
    }

    // 初始化 控件事件
    private void initView(View view) {
        // Binds two toolbars: bottomControlBar, shown in landscape, and toolbarBottom_vertical.
        // The matching buttons of both share the same listeners, so the actions behave the same in
        // either orientation.
        network_error_layout = (RelativeLayout)view.findViewById(R.id.network_error_layout);
        // The image is looked up inside network_error_layout. The image views are null-checked but
        // the layouts are not.
        neteork_error_imageview = (ImageView) network_error_layout.findViewById(R.id.network_error);
        if (neteork_error_imageview != null) {
            showImageDrawable(R.drawable.no_wifi_vertical,neteork_error_imageview );
        }
        network_error_landscape_layout = (RelativeLayout) view.findViewById(R.id.network_error_landscape_layout);
        neteork_error_landscape_imageview = (ImageView) view.findViewById(R.id.neteork_error_landscape);
        if (neteork_error_landscape_imageview != null) {
            showImageDrawable(R.drawable.no_wifi, neteork_error_landscape_imageview);
        }
        record_sd_file = (ImageView) view.findViewById(R.id.record_sd_file);
        showImageDrawable(R.drawable.record_sd_file, record_sd_file);
        record_sd_file_layout = (RelativeLayout)view.findViewById(R.id.record_sd_file_layout);
        record_sd_file_layout.setOnClickListener(onAlbumBtnClick);
        record_volume_setting = (ImageView) view.findViewById(R.id.record_volume_setting);
        // Starts with the closed-volume icon. lazyLoad, onResume and onActivityResult replace it
        // according to the saved pref.
        showImageDrawable(R.drawable.record_close_volume, record_volume_setting);
        record_volume_setting_layout = (RelativeLayout)view.findViewById(R.id.record_volume_setting_layout);
        record_volume_setting_layout.setOnClickListener(onMuteBtnClick);
        record_take_photo = (ImageView) view.findViewById(R.id.record_take_photo);
        showImageDrawable(R.drawable.record_take_photo, record_take_photo);
        record_take_photo_layout = (RelativeLayout)view.findViewById(R.id.record_take_photo_layout);
        record_take_photo_layout.setOnClickListener(onTakePhotoBtnClick);
        urgent_record = (ImageView) view.findViewById(R.id.urgent_record);
        showImageDrawable(R.drawable.record_urgent_record, urgent_record);
        record_urgent_record_layout = (RelativeLayout)view.findViewById(R.id.record_urgent_record_layout);
        record_urgent_record_layout.setOnClickListener(urgentRecordBtnClick);
        zooming = (ImageView) view.findViewById(R.id.zooming);
        showImageDrawable(R.drawable.zooming, zooming);
        zooming_layout = (RelativeLayout)view.findViewById(R.id.zooming_layout);
        zooming_layout.setOnClickListener(zoomingBtnClick);
        bottomControlBar = (LinearLayout) view.findViewById(R.id.toolbarBottom);
        toolbarBottom_vertical = (LinearLayout) view.findViewById(R.id.toolbarBottom_vertical);
        record_sd_file_vertical = (ImageView) view.findViewById(R.id.record_sd_file_vertical);
        showImageDrawable(R.drawable.record_sd_file_vertical, record_sd_file_vertical);
        record_sd_file_vertical_layout = (RelativeLayout)view.findViewById(R.id.record_sd_file_vertical_layout);
        record_sd_file_vertical_layout.setOnClickListener(onAlbumBtnClick);
        record_volume_setting_vertical = (ImageView) view.findViewById(R.id.record_volume_setting_vertical);
        showImageDrawable(R.drawable.record_close_volume_vertical, record_volume_setting_vertical);
        record_volume_setting_vertical_layout = (RelativeLayout)view.findViewById(R.id.record_volume_setting_vertical_layout);
        record_volume_setting_vertical_layout.setOnClickListener(onMuteBtnClick);
        record_take_photo_vertical = (ImageView) view.findViewById(R.id.record_take_photo_vertical);
        showImageDrawable(R.drawable.record_take_photo_vertical, record_take_photo_vertical);
        record_take_photo_vertical_layout = (RelativeLayout)view.findViewById(R.id.record_take_photo_vertical_layout);
        record_take_photo_vertical_layout.setOnClickListener(onTakePhotoBtnClick);
        record_urgent_record_vertical = (ImageView) view.findViewById(R.id.record_urgent_record_vertical);
        showImageDrawable(R.drawable.record_urgent_record_vertical, record_urgent_record_vertical);
        record_urgent_record_vertical_layout = (RelativeLayout)view.findViewById(R.id.record_urgent_record_vertical_layout);
        record_urgent_record_vertical_layout.setOnClickListener(urgentRecordBtnClick);
        zooming_vertical = (ImageView) view.findViewById(R.id.zooming_vertical);
        showImageDrawable(R.drawable.zooming_vertical, zooming_vertical);
        zooming_vertical_layout = (RelativeLayout)view.findViewById(R.id.zooming_vertical_layout);
        zooming_vertical_layout.setOnClickListener(zoomingVerticalBtnClick);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        // Makes the video surface transparent so the layouts behind it show while no frame is
        // drawn.
        videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        fragment_record_layout = (RelativeLayout) view.findViewById(R.id.fragment_record_layout);
        fragment_record_layout.setOnClickListener(this);
//        麦克风控制
        paraSeek = (SeekBar) view.findViewById(R.id.seekPara);
        // Dragging is disabled from the start. The plus and minus buttons still move the progress
        // in code.
        paraSeek.setEnabled(false);
        paraSeek.setOnSeekBarChangeListener(onSeekBarChangeListener);
//        减少按钮
        paraDecrease = (ImageButton) view.findViewById(R.id.btnParaPlus);
        // An alpha of 250 out of 255 makes the button icons very slightly translucent.
        paraDecrease.getDrawable().setAlpha(250);
        paraDecrease.setOnClickListener(onGainDecreaseBtnClick);
//        添加按钮
        paraIncrease = (ImageButton) view.findViewById(R.id.btnParaAdd);
        paraIncrease.getDrawable().setAlpha(250);
        paraIncrease.setOnClickListener(onGainIncreaseBtnClick);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.e(TAG,"onActivityCreated");
    }

    @Override
    public void onResume(){
        super.onResume();
        LogUtils.e(TAG,"onResume---------");
        // res is read again on each resume. A value of 0 shows the video. Any other value hides
        // the video and shows the error layout that matches VERTICAL_LANDSCAPE.
        res = BaseApplication.getIntance().getResLogin();
        if (res != 0){
            if(VERTICAL_LANDSCAPE == VERTICAL){
                network_error_layout.setVisibility(View.VISIBLE);
                network_error_landscape_layout.setVisibility(View.GONE);
            }else {
                network_error_layout.setVisibility(View.GONE);
                network_error_landscape_layout.setVisibility(View.VISIBLE);
            }
           videoView.setVisibility(View.GONE);
        }else {
            network_error_layout.setVisibility(View.GONE);
            network_error_landscape_layout.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
        }
        if (videoView != null){
            // The mute choice is kept in MainFragment's static audioMode, so it survives pauses
            // and is applied to the view again here.
            videoView.setAudioMode(MainFragment.audioMode);
        }
        // Skipped only on the resume that follows the file list, because onActivityResult has
        // already run the same restart steps.
        if (!isBackFromFileListActivity) {
            if (startServiceToRecListener != null){
                startServiceToRecListener.firstStartOnresume();
            }
            String volumeType = PrefUtils.getString(mContext,  "volume.off.on.pref.key" , "volume.off");
            if (!volumeType.isEmpty() && volumeType.equals("volume.off")){
                showImageDrawable(R.drawable.record_close_volume,record_volume_setting );
                showImageDrawable(R.drawable.record_close_volume_vertical, record_volume_setting_vertical);
            }else if(!volumeType.isEmpty() && volumeType.equals("volume.on")){
                showImageDrawable(R.drawable.record_open_volume,record_volume_setting);
                showImageDrawable(R.drawable.record_open_volume_vertical, record_volume_setting_vertical);
            }
            if (res == 0){
                videoView.setSource();
            }
        }
        // Cleared whether or not the restart ran, so exactly one resume is skipped after the list
        // returns.
        isBackFromFileListActivity = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e(TAG,"onPause ");
        // Pausing recording and stopping playback and the audio thread here is undone on the next
        // onResume, through firstStartOnresume and setSource.
        if (startServiceToRecListener != null) {
            startServiceToRecListener.pauseRecord();
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.stopAudioThread();
            videoView.setTempClear();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        LogUtils.e(TAG,"onDestroy");
        // Drops the four animation references. They are loaded again only in onCreate.
        clearToolsAnimZero();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG,"requestCode=="+requestCode+"   resultCode=="+resultCode);
        // Code 3 is the request code that onAlbumBtnClick uses to open the file list. Other codes
        // are ignored.
        switch (requestCode){
            case 3:
                isBackFromFileListActivity = true;
                LogUtils.e(TAG,"onActivityResult里面加载数据");
                if (startServiceToRecListener != null){
                    // Restarts what onAlbumBtnClick stopped with stopRec, calling startRec,
                    // startReceivedThread and startRecVideo in that order, all only if a listener
                    // is set.
                    startServiceToRecListener.startRec();
                    startServiceToRecListener.startReceivedThread();
                    startServiceToRecListener.startRecVideo();
                    String volumeType = PrefUtils.getString(mContext,  "volume.off.on.pref.key" , "volume.off");
                    if (!volumeType.isEmpty() && volumeType.equals("volume.off")){
                        showImageDrawable(R.drawable.record_close_volume,record_volume_setting );
                        showImageDrawable(R.drawable.record_close_volume_vertical, record_volume_setting_vertical);
                    }else if(!volumeType.isEmpty() && volumeType.equals("volume.on")){
                        showImageDrawable(R.drawable.record_open_volume,record_volume_setting);
                        showImageDrawable(R.drawable.record_open_volume_vertical, record_volume_setting_vertical);
                    }
                    // res here still holds the value read in the onResume before the list opened,
                    // because the new onResume runs after this method.
                    if (res == 0){
                        videoView.setSource();
                    }
                }
                break;
        }
    }

    /**
     * Loads the four toolbar slide animations. mContext must already be set, which onAttach
     * ensures before onCreate.
     */
    public void initToolsAnimation() {
        mAnimSlideOutBottom = AnimationUtils.loadAnimation(mContext,
                R.anim.slide_out_to_bottom);
        mAnimSlideOutTop = AnimationUtils.loadAnimation(mContext,
                R.anim.slide_out_to_top);
        mAnimSlideInBottom = AnimationUtils.loadAnimation(mContext,
                R.anim.slide_in_from_bottom);
        mAnimSlideInTop = AnimationUtils.loadAnimation(mContext,
                R.anim.slide_in_from_top);
    }
    /**
     * Nulling each field gives the same result with or without the null checks.
     */
    private void clearToolsAnimZero(){
        if (mAnimSlideOutBottom != null){
            mAnimSlideOutBottom = null;
        }
        if (mAnimSlideOutTop != null){
            mAnimSlideOutTop = null;
        }
        if (mAnimSlideInBottom != null){
            mAnimSlideInBottom = null;
        }
        if (mAnimSlideInTop != null){
            mAnimSlideInTop = null;
        }
    }
    private void showTool() {
    }
    private void hideTool() {
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_record_layout:
                if (mToolBarIsShowing) {
                    hideTool();
                } else {
                    showTool();
                }
                break;
        }
    }
    /**
     * 加动画显示
     */
    private void showAnimation(View view) {
        // With a single target value, the animator rotates from the view's current rotation to 90
        // degrees over 10 ms, which is close to an instant turn.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation",
                new float[] { 90 });
        animator.setDuration(10);
        animator.start();
    }

// 设置视频缓存器
    public void setVideoBuffer(byte[] frameBuffer, int len, long attri) {
        // Frames are dropped without notice while the view or its video queue does not exist yet.
        if (videoView == null || videoView.gVideoBuffer == null) {
            return;
        }

        // Holding vLock makes the trim in DropPolicy and the add one step for any other code that
        // also locks on vLock.
        synchronized (videoView.vLock) {
            // DropPolicy always returns false, so this early return never happens and the new
            // frame is always added after the trim.
            boolean bNeedDrop = DropPolicy(1);// 缓存超出上限时丢弃旧帧
            if (bNeedDrop)
                return;

            // Type 1 marks a video item. setAudioBuffer adds with type 3.
            videoView.gVideoBuffer.AddItem(frameBuffer, 0, len, attri, 1);
        }
    }

    public boolean DropPolicy(int nFrameType) {
        if (nFrameType == 1)// 视频帧
        {
            // The default limit of 3 items is replaced by the VideoBufferMax entry at
            // VideoBufferIndex when g_TimeStampSerialize is set.
            int MaxMJPGBufferSize = 3;// 最大视频缓存空间
            if (VideoView.g_TimeStampSerialize) {
                MaxMJPGBufferSize = VideoView.VideoBufferMax[VideoView.VideoBufferIndex];
            }

            // At most one item is removed per call. With the default limit, a queue of 4 drops to
            // 3 and the add brings it back to 4, so the queue settles at 4. Each trim also resets
            // mVideoTimeOffset to 0.
            if (videoView != null && videoView.gVideoBuffer != null && videoView.gVideoBuffer.GetSize() > MaxMJPGBufferSize) {
                videoView.gVideoBuffer.RemoveItem();
                videoView.mVideoTimeOffset = 0;
            }
        }

        // Returns false on every path. The only effect of this method is the trim above.
        return false;
    }

    // 设置声音缓存器
    public void setAudioBuffer(byte[] audioBuffer, int len, long lts) {
        // As with video, audio is dropped while the view or its audio queue is missing.
        if (videoView == null || videoView.gAudioBuffer == null) {
            return;
        }
        // The audio trim and add happen under aLock, separate from the video lock.
        synchronized (videoView.aLock) {
            boolean bNeedDrop = DropAudioPolicy();
            if (bNeedDrop) {
                return;
            }
            videoView.gAudioBuffer.AddItem(audioBuffer, 0, len, lts, 3);
        }
    }

    public boolean DropAudioPolicy() {
        // Without serialization the limit equals the sample rate: 8000, giving a 24000-byte
        // threshold.
        int MaxAudioBufferSize = g_AudioSampleRate; // 最大声音缓存空间
        if (VideoView.g_TimeStampSerialize) {
            // Multiplication comes before the integer division. A table entry of 50 gives 50 *
            // 8000 / 25 = 16000, so the threshold becomes 48000 bytes.
            MaxAudioBufferSize = VideoView.VideoBufferMax[VideoView.VideoBufferIndex] * g_AudioSampleRate / 25;
        }
        if (videoView != null && videoView.gAudioBuffer != null
                && videoView.gAudioBuffer.GetByteSumSize() > MaxAudioBufferSize * 3) {// x3是为了缓冲数据多一些
            videoView.gAudioBuffer.RemoveItem();
        }
        return false;
    }

//    声音控制
    private long volumeLastClickTime = 0;
    private View.OnClickListener onMuteBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            long timeCurr = System.currentTimeMillis();
            LogUtils.e(TAG,"声音控制11111111");
            // Taps within SPACE_TIME of the last accepted tap are ignored. For example, after a
            // tap at t=1000, a tap at 1500 is ignored (500 ≤ 800) and a tap at 1900 is accepted
            // (900 > 800).
            if (timeCurr - volumeLastClickTime > SPACE_TIME) {
                LogUtils.e(TAG,"声音控制222222");
                // When there is no connection, a toast is shown and the timer restarts, so rapid
                // taps produce at most one toast per 800 ms.
                if (ReceivedDvrDataService.m_bConnectedOK == false) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                    volumeLastClickTime = timeCurr;
                } else {
                    // The direction comes from the saved pref, which this listener reads but does
                    // not write. "volume.off" opens audio, and any other value closes it.
                    String volumeType = PrefUtils.getString(mContext,  "volume.off.on.pref.key" , "volume.off");
                    if (!volumeType.isEmpty() && volumeType.equals("volume.off")){
                        if (startServiceToRecListener != null) {
                            startServiceToRecListener.openAudio(IntenetUrl.OPEN_AUDIO);
                        }
                        MainFragment.audioMode = MainFragment.MODE_MUTE_OFF;
                    }else {
                        if (startServiceToRecListener != null) {
                            startServiceToRecListener.openAudio(IntenetUrl.CLOSE_AUDIO);
                        }
                        MainFragment.audioMode = MainFragment.MODE_MUTE_ON;
                    }
                    if (videoView != null) {
                        videoView.setAudioMode(MainFragment.audioMode);
                    }
                    volumeLastClickTime = timeCurr;
                }
            }
        }
    };
//    更新声音图标状态
    public void updateAudioStatusImage(final int audioStatus){
        // A status of 0 shows the closed icons and any other value shows the open ones. The icon
        // change is posted to the UI thread because it touches views.
        if (audioStatus == 0){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showImageDrawable(R.drawable.record_close_volume,record_volume_setting);
                    showImageDrawable(R.drawable.record_close_volume_vertical, record_volume_setting_vertical);
                }
            });
        }else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showImageDrawable(R.drawable.record_open_volume,record_volume_setting);
                    showImageDrawable(R.drawable.record_open_volume_vertical, record_volume_setting_vertical);
                }
            });
        }
    }
//    拍照
    private long takePhotoLastClickTime = 0;
    private View.OnClickListener onTakePhotoBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.e(TAG,"一键拍照1111111");
            final long timeCurr = System.currentTimeMillis();
            if (timeCurr - takePhotoLastClickTime > SPACE_TIME) {
                LogUtils.e(TAG,"一键拍照22222222");
                if (ReceivedDvrDataService.m_bConnectedOK == false) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                    takePhotoLastClickTime = timeCurr;
                } else {
                    // State 3 shows the tip_nosd toast and state 4 the tip_sdfull toast instead of
                    // taking a photo. Both still restart the 800 ms window.
                    if (m_recstate == 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
                            }
                        });
                        takePhotoLastClickTime = timeCurr;
                    }else if (m_recstate == 4){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
                            }
                        });
                        takePhotoLastClickTime = timeCurr;
                    } else {
                        if (startServiceToRecListener != null) {
                            startServiceToRecListener.takePhoto();
                        }
                        takePhotoLastClickTime = timeCurr;
                    }
                }
            }
        }
    };
//    sd 卡文件夹
    private View.OnClickListener onAlbumBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recording is stopped before the file list opens. Request code 3 makes
            // onActivityResult restart it. Unlike the other buttons, this one has no tap-interval
            // check.
            if (startServiceToRecListener != null) {
                startServiceToRecListener.stopRec();
            }
            Intent myIntent = new Intent(getActivity(), ListFileActivity.class);
            myIntent.putExtras(new Bundle());
            startActivityForResult(myIntent, 3);
        }
    };
//    紧急录像
    private long urgentRecordLastClickTime = 0;
    private View.OnClickListener urgentRecordBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final long timeCurr = System.currentTimeMillis();
            LogUtils.e(TAG,"紧急录制点击事件111111111111");
            // Same 800 ms check, connection check and SD-state checks as the photo button, but it
            // calls urgentRecord instead.
            if (timeCurr - urgentRecordLastClickTime > SPACE_TIME) {
                LogUtils.e(TAG,"紧急录制点击事件2222222222222222222");
                if (ReceivedDvrDataService.m_bConnectedOK == false) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                    urgentRecordLastClickTime = timeCurr;
                } else {
                    if (m_recstate == 3) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
                            }
                        });
                        urgentRecordLastClickTime = timeCurr;
                    }else if (m_recstate == 4){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
                            }
                        });
                        urgentRecordLastClickTime = timeCurr;
                    } else {
                        if (startServiceToRecListener != null){
                            startServiceToRecListener.urgentRecord();
                        }
                        urgentRecordLastClickTime = timeCurr;
                    }
                }
            }
        }
    };
//    横屏竖屏切换
    private View.OnClickListener zoomingBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switches to the vertical toolbar and vertical video mode. The error layouts are
            // swapped only when res is nonzero. Otherwise both stay hidden.
            toolbarBottom_vertical.setVisibility(View.VISIBLE);
            bottomControlBar.setVisibility(View.GONE);
            if (videoView != null) {
                videoView.setScreenMode(VideoView.VERTICAL_MODE);
            }
            VERTICAL_LANDSCAPE = VERTICAL;
            if (res != 0){
                network_error_layout.setVisibility(View.VISIBLE);
                network_error_landscape_layout.setVisibility(View.GONE);
            }
        }
    };
//    竖屏横屏切换
    private View.OnClickListener zoomingVerticalBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reverse of zoomingBtnClick: shows the landscape toolbar, sets landscape mode and
            // moves the error image to the landscape layout when res is nonzero.
            toolbarBottom_vertical.setVisibility(View.GONE);
            bottomControlBar.setVisibility(View.VISIBLE);
            if (videoView != null) {
                videoView.setScreenMode(VideoView.LANDSCAPE_MODE);
            }
            VERTICAL_LANDSCAPE = LANDSCAPE;
            if (res != 0){
                network_error_layout.setVisibility(View.GONE);
                network_error_landscape_layout.setVisibility(View.VISIBLE);
            }
        }
    };
    // 设置显示模式
    private View.OnClickListener displaySmallBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoView != null) {
                videoView.setDisplayMode(VideoView.SIZE_STANDARD);
            }
        }
    };
    private View.OnClickListener displayMiddleBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoView != null) {
                videoView.setDisplayMode(VideoView.SIZE_MIDDLE);
            }
        }
    };
    private View.OnClickListener displayBestFitBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoView != null) {
                videoView.setDisplayMode(VideoView.SIZE_BEST_FIT);
            }
        }
    };
    private View.OnClickListener displayFullScreenBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoView != null) {
                videoView.setDisplayMode(VideoView.SIZE_FULLSCREEN);
            }
        }
    };
//    麦克风控制
    private View.OnClickListener onGainDecreaseBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing unless microphone support is 2 or the progress is already 0.
            if (m_curMicrophoneSupport != 2) {
                return;
            }

            if (paraSeek.getProgress() <= 0) {
                return;
            }

            // The device value is the progress plus one. For example, progress 5 drops to 4 and
            // the request carries 5, so the sent range runs from 1 to max+1.
            paraSeek.setProgress(paraSeek.getProgress()-1);
            byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
            if (res == 0) {
                // The request goes out only when res is 0. The progress has already moved either
                // way.
                AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
            }

        }

    };
    private View.OnClickListener onGainIncreaseBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_curMicrophoneSupport != 2) {
                return;
            }

            // Stops at the seek bar's maximum, so the largest value sent is max+1.
            if (paraSeek.getProgress()>= paraSeek.getMax()) {
                return;
            }
            paraSeek.setProgress(paraSeek.getProgress()+1);
            byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
            if (res == 0) {
                AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
            }
        }

    };
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends once when a drag ends rather than on every progress change, using the same
            // progress-plus-one value as the buttons.
            if (m_curMicrophoneSupport != 2) {
                return;
            }
            byte[] bufSend = AVIOCTRLDEFs.SMsgAVIoctrlDmGainSetReq.parseContent(paraSeek.getProgress()+1);
            if (res == 0) {
                AVAPIs.avSendIOCtrl(0, 18, bufSend, bufSend.length);
            }
        }
    };
    /**
     * Starts at 6, which is neither 3 nor 4, so photo and urgent recording are allowed until
     * another state arrives.
     */
    private int m_recstate = 6;
    /**
     * Keeps the state for the button checks and passes it on to the video view when one exists.
     */
    public void setRecstate(int mRecstate) {
        m_recstate = mRecstate;
        if (videoView != null) {
            videoView.setRecstate(mRecstate);
        }
    }
    /**
     * Holds the last login result from onResume. Its default 0 counts as connected until the first
     * onResume.
     */
    private int res;
    /**
     * The only place the host callback is set. Until it runs, every host action is skipped.
     */
    public void setStartServiceToRecListener(startServiceToRec startServiceToRecListener) {
        this.startServiceToRecListener = startServiceToRecListener;
    }

}
