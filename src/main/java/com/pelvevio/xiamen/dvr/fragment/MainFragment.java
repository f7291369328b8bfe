/*
 * Shows a home screen with an auto-rotating banner of three drawable images above a three-column
 * grid of six action tiles. Tiles 0 to 2 open file-browsing activities for a result, and tiles 3
 * to 5 send commands through the setServiceCmd callback that the host installs with
 * setSetServiceCmd. Before sending a command, the fragment checks
 * ReceivedDvrDataService.m_bConnectedOK and the state last pushed in through setRecstate, and it
 * ignores repeated taps inside IntenetUrl.SPACE_TIME. Outside callers drive the volume tile icon
 * through updateAudioStatusImage, and the card prompt through getMcardStatus and
 * disMcardStatusDialog.
 */
package com.pelvevio.xiamen.dvr.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.eltavo.stkcamviewer.ListFileActivity;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.AmbaLocalFileActivity;
import com.pelvevio.xiamen.dvr.adapter.MainFragmentAdapter;
import com.pelvevio.xiamen.dvr.base.LazyFragment;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.dao.MainInfoBean;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LocalImageHolderView;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.PrefUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the banner's click listener, so banner page taps arrive at onItemClick(int).
 * The onClick and onTouch implementations have no effect.
 */
@SuppressLint("ResourceAsColor")
public class MainFragment extends LazyFragment implements View.OnClickListener,View.OnTouchListener, OnItemClickListener {
    private static final String TAG = MainFragment.class.getSimpleName();
    /**
     * Set in onAttach. initView uses it to build the grid, so the fragment must be attached before
     * its view is created.
     */
    private Context mContext;
    public static final int MAINFRAGMENT_TO_LOCAL_MEDIA = 1;
    public static final int MAINFRAGMENT_TO_LOCAL_PHOTO = 2;
    public static final int MAINFRAGMENT_TO_SD_FILE = 3;
    private ConvenientBanner convenientBanner;
    public static final int LOCAL_IN_VIDEO = 0;
    public static final int LOCAL_IN_PHOTO = 1;
    private RecyclerView mRecyclerview;
    private int curLocalIn = LOCAL_IN_VIDEO;
    private DisplayMetrics dm;
    /**
     * Holds the six tile beans. getRecyclerViewData clears and refills this same instance instead
     * of replacing it, and this is the instance passed to the adapter's constructor.
     */
    List<MainInfoBean> list = new ArrayList<>();
    private MainFragmentAdapter mainFragmentAdapter;
    private boolean isPrepared;

    public static final int MODE_MUTE_OFF = 1;
    public static final int MODE_MUTE_ON = 0;
    /**
     * Static, so the value is shared by every instance. It is set only by the volume tile after it
     * sends a command, and it is never read in this class.
     */
    public static int audioMode = MODE_MUTE_ON;
    public setServiceCmd mSetServiceCmd;
    /**
     * These three fields hold the last accepted tap time in milliseconds for the volume, photo and
     * urgent-record tiles. Each tile is throttled separately, so a photo tap does not block a
     * volume tap.
     */
    private long volumeLastClickTime=0;
    private long takePhotoLastClickTime=0;
    private long urgentRecordLastClickTime=0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LogUtils.e(TAG, "onAttach");
        this.mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.e(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtils.e(TAG, "onCreateView");
        // Inflating with a null parent means the root's layout parameters from the XML are not
        // applied against the container.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main, null);
        // initView must run before init, because init configures convenientBanner, which is looked
        // up at the end of initView.
        initView(view);
        init();
        isPrepared = true;
        lazyLoad();

        // The display metrics are filled only here, after the view is built. showTipDialog reads
        // dm, so it must not be called before onCreateView.
        dm = new DisplayMetrics();
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        return view;
    }

    @Override
    protected void lazyLoad() {
        // Both the view-ready flag and the isVisible state from LazyFragment must be true. When
        // they are, this method currently only logs.
        if (!isPrepared || !isVisible) {
            return;
        } else {
            LogUtils.e(TAG, "LazyLoad");
        }
    }

    @Override
    protected void fragmentInVisible() {
        LogUtils.e(TAG, "fragmentInVisible");
    }

    private void initView(View view) {
        mRecyclerview = (RecyclerView) view.findViewById(R.id.recyclerview);
        mRecyclerview.setLayoutManager(new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
        // Starts with the open-volume icons. onResume then rebuilds the list from the saved
        // preference.
        getRecyclerViewData(MODE_MUTE_OFF);
        // The list always holds six entries after getRecyclerViewData, so the adapter is always
        // created. onResume and updateAudioStatusImage depend on that.
        if (list != null && list.size() > 0) {
            mainFragmentAdapter = new MainFragmentAdapter(mContext, list);
            mainFragmentAdapter.setOnItemClickListener(new MainFragmentAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    LogUtils.e("data", "position======" + position);
                    // The positions follow the order of the title and icon arrays in
                    // getRecyclerViewData: 0 local video, 1 local photo, 2 SD card files, 3 take
                    // photo, 4 volume, 5 urgent record.
                    if (position == 0) {
                        Intent intent1 = new Intent(mContext, AmbaLocalFileActivity.class);
                        intent1.putExtra("local.in", LOCAL_IN_VIDEO);
                        startActivityForResult(intent1, MAINFRAGMENT_TO_LOCAL_MEDIA);
                    } else if (LOCAL_IN_PHOTO == position) {
                        Intent intent2 = new Intent(mContext, AmbaLocalFileActivity.class);
                        intent2.putExtra("local.in", LOCAL_IN_PHOTO);
                        startActivityForResult(intent2, MAINFRAGMENT_TO_LOCAL_PHOTO);
                    } else if (2 == position) {
                        // Recording is stopped before the SD file list opens. onActivityResult
                        // restarts it when that request code comes back.
                        if (mSetServiceCmd != null) {
                            mSetServiceCmd.stopRec();
                        }
                        Intent intent3 = new Intent(mContext, ListFileActivity.class);
                        startActivityForResult(intent3, MAINFRAGMENT_TO_SD_FILE);
                    } else if (3 == position) {
                        long curtime=System.currentTimeMillis();

                        LogUtils.e(TAG,"\u4e00\u952e\u62cd\u71671111111111111");
                        // The throttle is strict. For example, with the last accepted tap at time
                        // T, a tap at exactly T + SPACE_TIME is ignored and only a later tap is
                        // handled. Ignored taps leave the timestamp unchanged, so the window is
                        // measured from the last accepted tap.
                        if(curtime-takePhotoLastClickTime>IntenetUrl.SPACE_TIME){

                            LogUtils.e(TAG,"\u4e00\u952e\u62cd\u716722222222222221");
                            // When the link is down, a toast is shown and the timestamp is still
                            // updated, so a burst of taps produces a single warning.
                            if(!ReceivedDvrDataService.m_bConnectedOK){
                                Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                                takePhotoLastClickTime=curtime;
                            }else{
                                // A record state of 3 shows tip_nosd, 4 shows tip_sdfull, and any
                                // other value sends the command. The initial value is 6, so
                                // commands are allowed until setRecstate says otherwise.
                                if(m_recstate==3)
                                {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    takePhotoLastClickTime=curtime;
                                }else if(m_recstate==4){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    takePhotoLastClickTime=curtime;
                                }else{
                                    if (mSetServiceCmd != null) {
                                        mSetServiceCmd.takePhoto();
                                    }
                                    takePhotoLastClickTime=curtime;
                                }
                            }
                        }
                    } else if (4 == position) {
                        long curtime=System.currentTimeMillis();

                        LogUtils.e(TAG,"\u63a7\u5236\u58f0\u97f31111111111111");
                        if(curtime-volumeLastClickTime>IntenetUrl.SPACE_TIME){
                            LogUtils.e(TAG,"\u63a7\u5236\u58f0\u97f3222222222222222222");
                            if(!ReceivedDvrDataService.m_bConnectedOK){
                                Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                                volumeLastClickTime=curtime;
                            }else{
                                // The preference defaults to "volume.off". That value sends
                                // OPEN_AUDIO, and any other value sends CLOSE_AUDIO. This code
                                // never writes the preference, so the tile's icon changes only
                                // when onResume or updateAudioStatusImage rebuilds the list.
                                String  volume_type=PrefUtils.getString(mContext,"volume.off.on.pref.key","volume.off");
                                if(!volume_type.isEmpty()&&volume_type.equals("volume.off")){
                                    if (mSetServiceCmd != null) {
                                        mSetServiceCmd.openAudio(IntenetUrl.OPEN_AUDIO);
                                    }
                                    audioMode=MODE_MUTE_OFF;
                                }else{
                                    if (mSetServiceCmd != null) {
                                        mSetServiceCmd.openAudio(IntenetUrl.CLOSE_AUDIO);
                                    }
                                    audioMode=MODE_MUTE_ON;
                                }
                                volumeLastClickTime=curtime;
                            }

                        }
                    } else if (5 == position) {
                        long curtime=System.currentTimeMillis();
                        LogUtils.e(TAG,"\u7d27\u6025\u5f55\u52361111111111111");
                        if(curtime-urgentRecordLastClickTime>IntenetUrl.SPACE_TIME){
                            LogUtils.e(TAG,"\u7d27\u6025\u5f55\u52362222222222222222222");
                            if(!ReceivedDvrDataService.m_bConnectedOK){
                                Toast.makeText(getActivity(), getResources().getString(R.string.warning_oplinkerror), Toast.LENGTH_LONG).show();
                                urgentRecordLastClickTime=curtime;
                            }else{
                                // Urgent recording uses the same card checks as the photo tile: 3
                                // and 4 show a toast, and anything else sends the command.
                                if(m_recstate==3)
                                {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, getResources().getString(R.string.tip_nosd), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    urgentRecordLastClickTime=curtime;
                                }else if(m_recstate==4){
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, getResources().getString(R.string.tip_sdfull), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    urgentRecordLastClickTime=curtime;
                                }else{
                                    if (mSetServiceCmd != null) {
                                        mSetServiceCmd.urgentRecord();
                                    }
                                    urgentRecordLastClickTime=curtime;
                                }
                            }
                        }

                    }

                }
            });
            mRecyclerview.setAdapter(mainFragmentAdapter);
        }

        convenientBanner = (ConvenientBanner) view.findViewById(R.id.convenientBanner);
    }

    private void init() {
        // The image ids must be loaded before setPages, because the banner receives the
        // localImages list at this point.
        loadBannerImages();
        convenientBanner.setPages(
                new CBViewHolderCreator<LocalImageHolderView>() {
                    @Override
                    public LocalImageHolderView createHolder() {
                        return new LocalImageHolderView();
                    }
                }, localImages)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT)
                .setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.e(TAG, "onResume");
        // The application-wide first-resume flag is cleared on the first resume. Later resumes see
        // false and skip this step.
        if (BaseApplication.getIntance().getIsFirstResumeMainFragment()) {
            BaseApplication.getIntance().setFirstResumeMainFragment(false);
        }

        // Auto-turning starts on every resume with a 5000 ms interval, and onPause stops it. The
        // calls are paired so the banner does not keep turning while the fragment is paused.
        convenientBanner.startTurning(5000);
        String  volume_type=PrefUtils.getString(mContext,"volume.off.on.pref.key","volume.off");
        // "volume.off" selects the close-volume icon set and "volume.on" selects the open-volume
        // set. Any other stored value leaves the current list and icons unchanged.
        if(!volume_type.isEmpty()&&volume_type.equals("volume.off")){
            getRecyclerViewData(MODE_MUTE_ON);
            mainFragmentAdapter.notifyDataSetChanged();
        }else if(!volume_type.isEmpty()&&volume_type.equals("volume.on")){
            getRecyclerViewData(MODE_MUTE_OFF);
            mainFragmentAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.e(TAG, "onViewCreated");
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.e(TAG, "onPause");

        convenientBanner.stopTurning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private ArrayList<Integer> localImages = new ArrayList<>();
    /**
     * Fills localImages before the banner pages are set. Any name that cannot be resolved adds -1.
     */
    private void loadBannerImages() {
        // Loads the resource ids for banner_1 to banner_3. The loop bound 4 is exclusive. A new
        // view starts from an empty list, so the pages are not added twice.
        localImages.clear();
        for (int position = 1; position < 4; position++) {
            // For position 2, this looks up the field named banner_2 in R.drawable.
            localImages.add(getResId("banner_" + position, R.drawable.class));
        }
    }

    /**
     * Reads a resource id by reflection from a static int field of the given class. Because the
     * field is static, the object passed to getInt is ignored. A missing field or any other
     * exception is printed and gives -1.
     */
    public static int getResId(String variableName, Class<?> c) {

        Field field = null;
        int resId = -1;
        try {
            field = c.getDeclaredField(variableName);
            resId = field.getInt(field);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return resId;
    }

    @Override
    public void onItemClick(int position) {
        // Shows a short toast containing position + 1, so tapping the first page reports 1.
        Toast.makeText(getActivity(), "点击了第" + (position + 1) + "个", Toast.LENGTH_SHORT).show();
    }


    /**
     * Icons for the open-volume mode, indexed like the titles. The two arrays differ only at index
     * 4, the volume tile.
     */
    int[] openImageID = {
            R.drawable.main_local_video,
            R.drawable.main_local_album,
            R.drawable.main_sd_file,
            R.drawable.main_take_photo,
            R.drawable.main_open_volume,
            R.drawable.main_urgent_record};

    int[] closeImageID = {
            R.drawable.main_local_video,
            R.drawable.main_local_album,
            R.drawable.main_sd_file,
            R.drawable.main_take_photo,
            R.drawable.main_close_volume,
            R.drawable.main_urgent_record};

    /**
     * Rebuilds the six tiles in place. MODE_MUTE_OFF takes icons from openImageID, and any other
     * value takes them from closeImageID. Callers must call notifyDataSetChanged afterwards, as
     * onResume and updateAudioStatusImage do.
     */
    private void getRecyclerViewData(int muteMode) {
        list.clear();
        // The titles are read from resources on each call, so getResources requires the fragment
        // to be attached.
        String[] title = {
                getResources().getString(R.string.local_video),
                getResources().getString(R.string.local_photo),
                getResources().getString(R.string.sd_card_file),
                getResources().getString(R.string.take_photo),
                getResources().getString(R.string.volume_control),
                getResources().getString(R.string.urgent_record)};

        for (int j = 0; j < title.length; j++) {
            MainInfoBean mainRecInfo = new MainInfoBean();
            if(muteMode==MODE_MUTE_OFF){
                mainRecInfo.setImageId(openImageID[j]);
            }else{
                mainRecInfo.setImageId(closeImageID[j]);
            }

            mainRecInfo.setTitleName(title[j]);
            list.add(mainRecInfo);
        }
    }

    /**
     * A state of 0 selects the close-volume icon, and any non-zero state selects the open-volume
     * icon. This assumes onCreateView has already created mainFragmentAdapter.
     */
    public void updateAudioStatusImage(int mAudioState){
        if(mAudioState==0){
            getRecyclerViewData(MODE_MUTE_ON);
            mainFragmentAdapter.notifyDataSetChanged();
        }else{
            getRecyclerViewData(MODE_MUTE_OFF);
            mainFragmentAdapter.notifyDataSetChanged();
        }
    }

    public void setSetServiceCmd(MainFragment.setServiceCmd setServiceCmd) {
        mSetServiceCmd = setServiceCmd;
    }

    /**
     * Commands the fragment sends to its host. Every call site checks for null first, so a missing
     * callback turns taps into no-ops, apart from the toasts and throttling.
     */
    public interface setServiceCmd {
        /**
         * 拍照
         **/
        void takePhoto();

        /**
         * 紧急录像
         **/
        void urgentRecord();

        /**
         * 打开或关闭混音(声音)
         **/
        void openAudio(int para);

        /**
         * 停止录像
         **/
        void stopRec();

        /**
         * 启动录像
         **/
        void startRec();

        /**
         * 磁盘格式化
         **/
        void fmtSD();

        /**
         * 查询SD卡状态
         **/
        void querySDStatues();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e(TAG,"requestCode=="+requestCode+"   resultCode=="+resultCode );
        // Every handled request code sets the application flag, whatever the result code. Only the
        // SD file list restarts recording, matching the stopRec sent when it was opened.
        if (MAINFRAGMENT_TO_SD_FILE == requestCode) {
            BaseApplication.getIntance().setOtherToMainactivity(true);
            if(mSetServiceCmd!=null){
                 mSetServiceCmd.startRec();
            }
        } else if (MAINFRAGMENT_TO_LOCAL_MEDIA == requestCode) {
            BaseApplication.getIntance().setOtherToMainactivity(true);

        } else if (MAINFRAGMENT_TO_LOCAL_PHOTO == requestCode) {
            BaseApplication.getIntance().setOtherToMainactivity(true);
        }
    }

   /**
    * Written only by setRecstate and read by the photo and urgent-record tiles. The default of 6
    * is not 3 or 4, so it does not block commands.
    */
   private int m_recstate=6;
    public void setRecstate(int mRecstate){
        this.m_recstate=mRecstate;
    }
    public void getMcardStatus(){
        showTipDialog();
    }

    private AlertDialog dialog;
    /**
     * Each call inflates a new view and replaces the dialog field, so disMcardStatusDialog only
     * dismisses the most recent dialog.
     */
    public void showTipDialog(){
        View formatcard_view = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView tvTips = (TextView) formatcard_view.findViewById(R.id.show_dialog_alert_text);
        tvTips.setText(R.string.tip_errorsd);

        Button deletlocal_btnOK = (Button) formatcard_view.findViewById(R.id.btnOK);
        deletlocal_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK closes the dialog first and then asks for a card format. Cancel closes it and
                // asks for a fresh card status instead.
                if(dialog != null) {
                    dialog.dismiss();
                }
                if (mSetServiceCmd != null) {
                    mSetServiceCmd.fmtSD();
                }
            }
        });
        final Button deletlocal_btnCancle = (Button) formatcard_view.findViewById(R.id.btnCancel);
        deletlocal_btnCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                if(mSetServiceCmd!=null){
                    mSetServiceCmd.querySDStatues();
                }
            }
        });

        AlertDialog.Builder deletlocal_builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        deletlocal_builder.setView(formatcard_view);
        dialog =deletlocal_builder.create();
        // A tap outside the dialog does not close it, which leaves the two buttons as the way to
        // answer.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The window attributes are changed after show(), once the dialog's window exists.
        final WindowManager.LayoutParams deletlocal_lp = dialog.getWindow().getAttributes();
        // Both sides are sized from the screen width. On a 1080-pixel-wide screen, the dialog is
        // 864 × 648 pixels.
        deletlocal_lp.width = dm.widthPixels * 4 / 5;
        deletlocal_lp.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(deletlocal_lp);
    }

    public void disMcardStatusDialog(){
        // Does nothing if no dialog has been shown yet, and dismisses the last one if it is
        // already closed.
        if(dialog!=null){
            dialog.dismiss();
        }
    }
}
