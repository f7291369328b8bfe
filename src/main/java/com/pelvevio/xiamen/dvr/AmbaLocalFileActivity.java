/*
 * Lists the image and video files found under a download folder inside the external DCIM folder,
 * and lets the user open a file, delete one, delete the whole folder, or multi-select and
 * batch-delete. onCreate asks for write-storage permission, and the grant callback prepares the
 * folders and starts scanerVideoAsyncTask. That task walks the folder on a worker thread into
 * photoList and videoList, then calls refreshUI on the UI thread. A radio group switches
 * curLocalIn between the two lists, which share one adapter that refreshUI sorts, fills and
 * redraws. Delete mode, entered by a long press, is kept in static flags that onDestroy resets,
 * and batch deletion runs in an AsyncTask that posts list removals back to the UI thread.
 */
package com.pelvevio.xiamen.dvr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltavo.stkcamviewer.ShowDialogSelectAdapter;
import com.pelvevio.xiamen.dvr.adapter.AmbaSTKLocalMediaDataAdapter;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.dao.ShowDialogBean;
import com.pelvevio.xiamen.dvr.dao.VideoBean;
import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.pelvevio.xiamen.dvr.VideoActivity;

public class AmbaLocalFileActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "AmbaSDFileActivity";
    private Context mContext;
    private LinearLayout btnBack;
    private TextView lbTitle;
    private LinearLayout noDataLayout;
    private ImageView no_data_image;
    private RadioButton local_video, local_photo;
    private RadioGroup fileRadioGroup;
    private ListView sd_file_list;
    private AmbaSTKLocalMediaDataAdapter mAmbaMediaDataAdapter;
    private File sPathPic;
    /**
     * RootFilePath and sSubDir are static and set in onCreate; together they name the folder that
     * the delete-all actions empty.
     */
    private static String RootFilePath = "";
    private static String sSubDir = "";
    /**
     * Both lists stay null until the scan finishes, and stay null for good when storage is not
     * mounted or the permission is denied.
     */
    private ArrayList<VideoBean> photoList;
    private ArrayList<VideoBean> videoList;

    public ProgressDialog mPD;
    /**
     * g_interruptDown is set to 0 before a batch delete starts and to 1 when that task is
     * cancelled; the DeleteFileThread loop stops once it reads 1.
     */
    public static int g_interruptDown;

    private List<ShowDialogBean> mList = new ArrayList<>();
    /**
     * Holds whichever dialog was shown last; each helper stores its dialog here so that its own
     * buttons, or the next step, can dismiss it.
     */
    private AlertDialog dialog;
    private DisplayMetrics dm;
    private LoadingDialog loadingDialog;
    private ProgressDialog mProgressDialog;
    private String sdCardDir;
    /**
     * Row id of the last tapped row, used directly as an index into the list currently shown.
     */
    private static long click_Id = -1;
    private int curLocalIn = IntenetUrl.LOCAL_IN_VIDEO;//0表示video list 1表示photo list
    //Local 文件夹的文件删除
    private RelativeLayout rl_filemenu;
    private Button btnFileSelAll, btnFileDelete, btnFileCancel;
    private static int isInDelMode = 0; //0 : 正常文件显示模式 ; 1 : 文件删除模式中
    private static int isSelPhotoFileAll = 0; //0 : 当前未处于全选模式 ;  1 : 当前处于全选模式
    private static int isSelVideoFileAll = 0;
    /**
     * Rebuilt from the selected entries of the shown list each time the delete button is pressed;
     * deleteSelectedFiles and DeleteFileThread both read it.
     */
    private ArrayList<VideoBean> mBatchDelAmbaList = new ArrayList<>();
    /**
     * Entry currently being deleted; DeleteFileThread treats a non-null value as a deletion still
     * under way.
     */
    private VideoBean ambaDelMediaInfoBean;
    /**
     * Set to 1 only while a DeleteFileThread run loop is active, and back to 0 when it ends.
     */
    private static int isDeleting = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.e("AmbaSDFileActivity","onCreate");
        mContext = this;
        dm = new DisplayMetrics();
        // dm is filled before anything else because every custom dialog sizes itself from
        // dm.widthPixels, and the permission settings dialog also receives it.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The permission request comes before setContentView, but a scan it starts ends in
        // onPostExecute, which is posted to the UI thread and so runs only after onCreate returns;
        // by then initView has bound the views that refreshUI uses.
        requestP();
        RootFilePath = Environment.getExternalStorageDirectory() + "/DCIM/";
        LogUtils.e("AmbaSDFileActivity","RootFilePath=="+RootFilePath);
        sSubDir = getResources().getString(R.string.subdir);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must be called before setContentView, otherwise Android throws when
        // the content is already added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_local_media_amba_stk);
        initView();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These flags are static and would outlive this instance, so resetting them here keeps a
        // later instance from opening in delete mode or with a stale select-all state.
        isSelPhotoFileAll = 0;
        isSelVideoFileAll = 0;
        isInDelMode = 0;
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener, and it just closes the screen.
        if (v.getId() == R.id.btnBack){
            finish();
        }
    }
    /**
     * Callbacks that AndPermission calls when the request started in requestP completes.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantPermissions) {
            // The request code must match the one given in requestP. Path setup and the scan start
            // only after the write permission is granted.
            if (requestCode == IntenetUrl.REQUEST_CODE_PERMISSION_SD) {
                LogUtils.e(TAG, "REQUEST_CODE_PERMISSION_SD-------------------------onSucceed------------------");
                prepareSdPath();
                new scanerVideoAsyncTask().execute();
            }
        }

        // A denial never prepares the path or starts the scan, so both lists stay null.
        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(AmbaLocalFileActivity.this, deniedPermissions)) {
                // 第一种：用默认的提示语。
                AndPermission.defaultSettingDialog(AmbaLocalFileActivity.this, IntenetUrl.REQUEST_CODE_SETTING, dm).show();
            }
        }
    };
    /**
     * Binds the views and wires the tab, menu and list handlers; it ends by checking the tab named
     * in the intent.
     */
    private void initView(){
        btnBack = (LinearLayout) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        lbTitle = (TextView) findViewById(R.id.listtitle);
        lbTitle.setText(getResources().getString(R.string.local_file));

        noDataLayout = (LinearLayout)findViewById(R.id.no_data);
        // The no-data view starts hidden; refreshUI decides later whether it shows.
        noDataLayout.setVisibility(View.GONE);
        no_data_image = (ImageView)findViewById(R.id.no_data_image);
        // The placeholder is decoded through ReadBitMap in RGB_565.
        showImageDrawable(R.drawable.no_data,no_data_image);
        //文件显示
        local_video = (RadioButton) findViewById(R.id.local_video);
        local_photo = (RadioButton) findViewById(R.id.local_photo);
        fileRadioGroup = (RadioGroup) findViewById(R.id.fileRadioGroup);
        fileRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (checkId == R.id.local_video){
                    curLocalIn = IntenetUrl.LOCAL_IN_VIDEO;
                    refreshUI();
                }else if (checkId == R.id.local_photo){
                    curLocalIn = IntenetUrl.LOCAL_IN_PHOTO;
                    refreshUI();
                }
            }
        });
        rl_filemenu = (RelativeLayout) findViewById(R.id.rlfilemenu);
        btnFileCancel = (Button) findViewById(R.id.btnCancel);
        btnFileCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the list shown now is deselected and its select-all flag reset. Any value
                // of curLocalIn other than 1 is treated as the video list, here and elsewhere.
                if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                    if (photoList != null && photoList.size() > 0) {
                        for (int i = 0; i < photoList.size(); i++) {
                            photoList.get(i).setIsSelect(false);
                        }
                    }
                    isSelPhotoFileAll = 0;
                }else {
                    if (videoList != null && videoList.size() > 0) {
                        for (int i = 0; i < videoList.size(); i++) {
                            videoList.get(i).setIsSelect(false);
                        }
                    }
                    isSelVideoFileAll = 0;
                }
                // Leaving delete mode before refreshUI makes the adapter hide the selection boxes
                // again.
                isInDelMode = 0;
                refreshUI();
                //GONE
                rl_filemenu.setVisibility(View.GONE);
            }
        });
        btnFileSelAll = (Button) findViewById(R.id.btnSelAll);
        btnFileSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Select-all acts only in delete mode, and each press flips the shown list's
                    // flag: with isSelPhotoFileAll at 0 every photo becomes selected and the flag
                    // becomes (0+1)%2 = 1, and the next press clears them all and sets it back to
                    // 0. A null or empty list leaves the flag unchanged.
                    if (isInDelMode == 1) {
                        if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                            if (photoList != null && photoList.size() > 0) {
                                for (int i = 0; i < photoList.size(); i++) {
                                    if (isSelPhotoFileAll == 1) {
                                        photoList.get(i).setIsSelect(false);
                                    } else {
                                        photoList.get(i).setIsSelect(true);
                                    }
                                }
                                isSelPhotoFileAll = (isSelPhotoFileAll + 1) % 2;
                            }
                        }else {
                            if (videoList != null && videoList.size() > 0) {
                                for (int i = 0; i < videoList.size(); i++) {
                                    if (isSelVideoFileAll == 1) {
                                        videoList.get(i).setIsSelect(false);
                                    } else {
                                        videoList.get(i).setIsSelect(true);
                                    }
                                }
                                isSelVideoFileAll = (isSelVideoFileAll + 1) % 2;
                            }
                        }
                        refreshUI();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnFileDelete = (Button) findViewById(R.id.btnDelSel);
        btnFileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation appears only if at least one entry of the shown list is
                // selected.
                delLocalBatchFileDialog();
            }
        });
        sd_file_list = (ListView)findViewById(R.id.sd_file_list);
        sd_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row id serves as the index into photoList or videoList, so this handler
                // relies on the adapter's ids matching positions in the shown list.
                click_Id = id;
                try {
                    //Del前多选
                    if (isInDelMode == 1) {
                        if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                            if (photoList != null && photoList.size() > 0) {
                                photoList.get((int) click_Id).setIsSelect(!photoList.get((int) click_Id).getIsSelect());
                            }
                        }else {
                            if (videoList != null && videoList.size() > 0) {
                                videoList.get((int) click_Id).setIsSelect(!videoList.get((int) click_Id).getIsSelect());
                            }
                        }
                        refreshUI();
                    }else {
                        //处理Delete逻辑
                        if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO){
                            showDeleteDialog(photoList.get((int) click_Id).getPath());
                        }else {
                            showDeleteDialog(videoList.get((int) click_Id).getPath());
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sd_file_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press only enters delete mode and shows the bottom menu; returning true
                // consumes the press so the list does not also treat it as a click.
                if (isInDelMode == 0) {
                    isInDelMode = 1;
                    if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                        refreshUI();
                    } else if (curLocalIn == IntenetUrl.LOCAL_IN_VIDEO) {
                        refreshUI();
                    }
                    //VISBILE
                    rl_filemenu.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        //Delete方式多选
        sd_file_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Selects the tab given by the LOCAL_IN intent extra, defaulting to video; any value other
        // than LOCAL_IN_PHOTO selects the video tab. When the checked button changes, the listener
        // above sets curLocalIn and refreshes.
        fileRadioGroup.check(getIntent().getIntExtra(IntenetUrl.LOCAL_IN, IntenetUrl.LOCAL_IN_VIDEO) == IntenetUrl.LOCAL_IN_PHOTO ? R.id.local_photo : R.id.local_video);
    }
    /**
     * 显示资源图片
     *
     * @param image_id
     * @param imageview
     */
    public void showImageDrawable(Integer image_id, ImageView imageview) {
        imageview.setImageBitmap(ReadBitMap(mContext, image_id));
    }
    /**
     * 以RGB_565方式读取资源图片
     *
     * @param context
     * @param resId
     * @return
     */
    public Bitmap ReadBitMap(Context context, int resId) {
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, halving the memory
        // for an image drawn without an alpha channel.
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        // 获取资源图片
        InputStream is = context.getResources().openRawResource(resId);

        return BitmapFactory.decodeStream(is, null, opt);
    }
    private void requestP() {
        // The request code passed here is the one onSucceed checks. The rationale listener shows
        // AndPermission's dialog when the system reports that an explanation is due before asking
        // again.
        AndPermission.with(this).requestCode(IntenetUrl.REQUEST_CODE_PERMISSION_SD)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(permissionListener).rationale(new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                AndPermission.rationaleDialog(AmbaLocalFileActivity.this, rationale).show();
            }
        })
                .start();
    }
    /**
     * Recursively collects video files under the given folder. The FileFilter is used only for its
     * side effects: each matching file becomes a VideoBean with its name, absolute path and a size
     * string from FileSizeUtil, and the array that listFiles returns is discarded.
     */
    private ArrayList<VideoBean> getVideoFile(final File file) {
        final ArrayList<VideoBean> videos = new ArrayList<>();
        file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                // The extension runs from the first dot, so "clip.mp4" gives ".mp4" but
                // "clip.part.mp4" gives ".part.mp4", which matches nothing. Only a name with no
                // dot is checked for being a directory, so a folder whose name contains a dot is
                // not searched.
                int i = name.indexOf('.');
                if (i != -1) {
                    name = name.substring(i);
                    if (name.equalsIgnoreCase(".mp4")
                            || name.equalsIgnoreCase(".3gp")
                            || name.equalsIgnoreCase(".wmv")
                            || name.equalsIgnoreCase(".ts")
                            || name.equalsIgnoreCase(".rmvb")
                            || name.equalsIgnoreCase(".mov")
                            || name.equalsIgnoreCase(".m4v")
                            || name.equalsIgnoreCase(".avi")
                            || name.equalsIgnoreCase(".m3u8")
                            || name.equalsIgnoreCase(".3gpp")
                            || name.equalsIgnoreCase(".3gpp2")
                            || name.equalsIgnoreCase(".mkv")
                            || name.equalsIgnoreCase(".flv")
                            || name.equalsIgnoreCase(".divx")
                            || name.equalsIgnoreCase(".f4v")
                            || name.equalsIgnoreCase(".rm")
                            || name.equalsIgnoreCase(".asf")
                            || name.equalsIgnoreCase(".ram")
                            || name.equalsIgnoreCase(".mpg")
                            || name.equalsIgnoreCase(".v8")
                            || name.equalsIgnoreCase(".swf")
                            || name.equalsIgnoreCase(".m2v")
                            || name.equalsIgnoreCase(".asx")
                            || name.equalsIgnoreCase(".ra")
                            || name.equalsIgnoreCase(".ndivx")
                            || name.equalsIgnoreCase(".xvid")) {
                        VideoBean videoBean = new VideoBean();
                        videoBean.setDisplayName(pathname.getName());
                        videoBean.setPath(pathname.getAbsolutePath());
                        videoBean.setSize(FileSizeUtil.getAutoFileOrFilesSize("" + pathname.getAbsolutePath()));
                        videos.add(videoBean);
                        return true;
                    }
                } else if (pathname.isDirectory()) {
                    videos.addAll(getVideoFile(pathname));
                }
                return false;
            }
        });
        return videos;
    }

    /**
     * Same walk as getVideoFile, but it keeps only names whose extension is .jpg or .png, in any
     * letter case.
     */
    private ArrayList<VideoBean> getPhotoFile(final File file) {
        final ArrayList<VideoBean> photos = new ArrayList<>();
        file.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                int i = name.indexOf('.');
                if (i != -1) {
                    name = name.substring(i);
                    if (name.equalsIgnoreCase(".jpg")
                            || name.equalsIgnoreCase(".png")) {
                        VideoBean videoBean = new VideoBean();
                        videoBean.setDisplayName(pathname.getName());
                        videoBean.setPath(pathname.getAbsolutePath());
                        videoBean.setSize(FileSizeUtil.getAutoFileOrFilesSize("" + pathname.getAbsolutePath()));
                        photos.add(videoBean);
                        return true;
                    }
                } else if (pathname.isDirectory()) {
                    photos.addAll(getPhotoFile(pathname));
                }
                return false;
            }
        });
        return photos;
    }
    private void prepareSdPath() {
        // The folders are created only when external storage is mounted; otherwise sPathPic keeps
        // its current value. DCIM is created before its subfolder because mkdir creates only the
        // last element of a path.
        final String sdcardCyclePath = Environment.getExternalStorageDirectory() + "/DCIM/";
        final String sdcardCycleThumbPath = Environment.getExternalStorageDirectory()
                + "/ThumbnailImage/";
        String downPath = getResources().getString(R.string.downpath);

        try {
            if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
                // create capture path
                File target = new File(sdcardCyclePath);
                if (!target.exists()) {
                    target.mkdir();
                }

                target = new File(sdcardCyclePath + downPath);
                if (!target.exists()) {
                    target.mkdir();
                }

                // The scan walks only this folder: DCIM plus the downpath string resource.
                sPathPic = target;

                //创建车辆检测截图生成路径
                target = new File(sdcardCycleThumbPath);
                if (!target.exists()){
                    target.mkdir();
                }
                sdCardDir = target.toString();
            }
        } catch (Exception e) {
            sPathPic = null;
            e.printStackTrace();
        }
    }
    //video + photo
    private void refreshUI() {
        // The loading dialog is dismissed here too, since refreshUI is what ends a scan.
        if (loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
        // Picks the list for curLocalIn; a null or empty list shows the no-data view and hides the
        // list. Otherwise the list is sorted in place and either given to a new adapter or swapped
        // into the existing one, with the selection boxes shown exactly when isInDelMode is 1.
        if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
            if (photoList != null && photoList.size() > 0) {
                noDataLayout.setVisibility(View.GONE);
                sd_file_list.setVisibility(View.VISIBLE);
                //排序
                sortData(photoList);
                // One adapter serves both tabs: it is created on the first non-empty refresh and
                // later receives whichever list is current through setData.
                if (mAmbaMediaDataAdapter == null) {
                    mAmbaMediaDataAdapter = new AmbaSTKLocalMediaDataAdapter(mContext, photoList, curLocalIn);
                    if (isInDelMode == 1) {
                        mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                    }else
                        mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                    sd_file_list.setAdapter(mAmbaMediaDataAdapter);

                }else {
                    mAmbaMediaDataAdapter.setData(photoList, curLocalIn);
                    if (isInDelMode == 1) {
                        mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                    }else
                        mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                }
            }else {
                noDataLayout.setVisibility(View.VISIBLE);
                sd_file_list.setVisibility(View.GONE);
            }
        }else {
            if (videoList != null && videoList.size() > 0) {
                noDataLayout.setVisibility(View.GONE);
                sd_file_list.setVisibility(View.VISIBLE);
                //排序
                sortData(videoList);
                if (mAmbaMediaDataAdapter == null) {
                    mAmbaMediaDataAdapter = new AmbaSTKLocalMediaDataAdapter(mContext, videoList, curLocalIn);
                    if (isInDelMode == 1) {
                        mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                    }else
                        mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                    sd_file_list.setAdapter(mAmbaMediaDataAdapter);

                }else {
                    mAmbaMediaDataAdapter.setData(videoList, curLocalIn);
                    if (isInDelMode == 1) {
                        mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                    }else
                        mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                }
            }else {
                noDataLayout.setVisibility(View.VISIBLE);
                sd_file_list.setVisibility(View.GONE);
            }
        }
    }
    private void showDeleteDialog(final String path) {
        // Operation menu for one file, filled from the operate_local_file_items array. Row 0 opens
        // the file, row 1 asks before deleting it and row 2 asks before deleting the whole folder;
        // any later row does nothing.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_operate_layout, null);
        ListView listView = (ListView)layout.findViewById(R.id.listview);
        TextView title = (TextView)layout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.title_file_operate));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes first because the dialogs that follow reuse the dialog field.
                if (dialog != null)
                dialog.dismiss();
                if (position == 0){
                    if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO){
                        if (!TextUtils.isEmpty(path)) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = null;
                            if (Build.VERSION.SDK_INT >= 24) { //判读版本是否在7.0以上
                                uri = FileProvider.getUriForFile(mContext, "com.pelvevio.xiamen.dvr.fileprovider", new File(path));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }else {
                                uri = Uri.fromFile(new File(path));
                            }
                            intent.setDataAndType(uri, "image/*");
                            startActivity(intent);
                        }
                    }else {
                        if (!TextUtils.isEmpty(path)) {
                            LogUtils.e("path","path=="+path);
                            // Videos play in VideoActivity, which gets the path in the "videoPath"
                            // extra, instead of in an outside viewer.
                            Intent intent = new Intent(mContext, VideoActivity.class);
                            intent.putExtra("videoPath", path);
                            startActivity(intent);
                        }
                    }
                }else if (1 == position){
                    showDeleteSinglDialog2(path);
                }else if (2 == position){
                    deleteAllLocalFile2();
                }
            }
        });
        // mList is a field reused by every call, so it is cleared first; otherwise rows from
        // earlier menus would pile up.
        mList.clear();
        String[] items = getResources().getStringArray(R.array.operate_local_file_items);
        if (items != null){
            for (int i = 0; i < items.length; i++){
                ShowDialogBean showDialogBean = new ShowDialogBean();
                showDialogBean.setName(items[i]);
                mList.add(showDialogBean);
            }
            ShowDialogSelectAdapter adapter = new ShowDialogSelectAdapter(mContext,mList);
            listView.setAdapter(adapter);
        }
        //先构造一个builder对象
        AlertDialog.Builder shiftDialog = new AlertDialog.Builder(mContext, R.style.show_dialog);
        shiftDialog.setCancelable(true);
        shiftDialog.setView(layout);
        dialog = shiftDialog.create();
        dialog.show();
        // Width and height both come from the screen width: on a screen 1080 pixels wide the
        // dialog is 1080*4/5 = 864 by 1080*3/5 = 648 pixels.
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = dm.widthPixels * 4 / 5;
        attributes.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(attributes);
    }
    /**
     * Confirmation in a standard AlertDialog. On OK the file is deleted, and only if the delete
     * succeeds are entries with that path removed from the shown list and the adapter notified. A
     * missing file or a failed delete leaves the list as it was.
     */
    private void showDeleteSinglDialog(final String path) {
        dialog = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_deletlocal)
                .setPositiveButton(R.string.downstopok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File f = new File(path);
                            if (f.exists()) {
                                if (f.delete()) {
                                    if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO){
                                        if (photoList == null || photoList.size() == 0){
                                            return;
                                        }
                                        for (int i = 0; i < photoList.size(); i++){
                                            if (photoList.get(i).getPath().equals(path)){
                                                photoList.remove(i);
                                            }
                                        }
                                        if (mAmbaMediaDataAdapter != null)
                                            mAmbaMediaDataAdapter.notifyDataSetChanged();
                                    }else {
                                        if (videoList == null || videoList.size() == 0){
                                            return;
                                        }
                                        for (int i = 0; i < videoList.size(); i++){
                                            if (videoList.get(i).getPath().equals(path)){
                                                videoList.remove(i);
                                            }
                                        }
                                        if (mAmbaMediaDataAdapter != null)
                                            mAmbaMediaDataAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
            }
        }).setNegativeButton(R.string.downstopno, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create();
        dialog.show();
    }
    /**
     * Same single-file delete as showDeleteSinglDialog, but in the custom tip layout; the dialog
     * is dismissed after the attempt whether or not it succeeded.
     */
    private void showDeleteSinglDialog2(final String path) {
        //先得到构造器
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView tip = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip.setText(getResources().getString(R.string.title_deletlocal));
        Button btnOK = (Button)layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    File f = new File(path);
                    if (f.exists()) {
                        if (f.delete()) {
                            if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO){
                                if (photoList != null && photoList.size() != 0){
                                    for (int i = 0; i < photoList.size(); i++){
                                        if (photoList.get(i).getPath().equals(path)){
                                            photoList.remove(i);
                                        }
                                    }
                                    if (mAmbaMediaDataAdapter != null)
                                        mAmbaMediaDataAdapter.notifyDataSetChanged();
                                }
                            }else {
                                if (videoList != null && videoList.size() != 0){
                                    for (int i = 0; i < videoList.size(); i++){
                                        if (videoList.get(i).getPath().equals(path)){
                                            videoList.remove(i);
                                        }
                                    }
                                    if (mAmbaMediaDataAdapter != null)
                                        mAmbaMediaDataAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        //先构造一个builder对象
        AlertDialog.Builder shiftDialog = new AlertDialog.Builder(mContext, R.style.show_dialog);
        shiftDialog.setCancelable(true);
        shiftDialog.setView(layout);
        dialog = shiftDialog.create();
        dialog.show();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = dm.widthPixels * 4 / 5;
        attributes.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(attributes);
    }
    /**
     * Empties the folder RootFilePath + sSubDir + "/". Only plain files directly inside it are
     * deleted, and then the folder itself, which File.delete removes only once it is empty. Both
     * in-memory lists are then cleared, whichever tab is shown.
     */
    private void deleteAllLocalFile() {
        dialog = new AlertDialog.Builder(mContext)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.title_deletealllocal)
                .setPositiveButton(R.string.downstopok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strFolderName = RootFilePath + sSubDir + "/";
                        File folder = new File(strFolderName);
                        if (folder.exists() && folder.isDirectory()) {
                            try {
                                File delfiles[] = folder.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File pathname) {
                                        return pathname.isFile();
                                    }
                                });
                                for (File f : delfiles)
                                    f.delete();
                                folder.delete();
                                photoList.clear();
                                videoList.clear();
                                mAmbaMediaDataAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).setNegativeButton(R.string.downstopno, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        dialog.show();
    }
    /**
     * Custom-layout form of deleteAllLocalFile. If either list is still null, clear throws, the
     * catch prints it and the adapter is not notified; the dialog still closes because dismissal
     * sits outside the try.
     */
    private void deleteAllLocalFile2() {
        //先得到构造器
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView tip = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip.setText(getResources().getString(R.string.title_deletealllocal));
        Button btnOK = (Button)layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strFolderName = RootFilePath + sSubDir + "/";
                File folder = new File(strFolderName);
                if (folder.exists() && folder.isDirectory()) {
                    try {
                        File delfiles[] = folder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File pathname) {
                                return pathname.isFile();
                            }
                        });
                        for (File f : delfiles)
                            f.delete();
                        folder.delete();
                        photoList.clear();
                        videoList.clear();
                        mAmbaMediaDataAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
        //先构造一个builder对象
        AlertDialog.Builder shiftDialog = new AlertDialog.Builder(mContext, R.style.show_dialog);
        shiftDialog.setCancelable(true);
        shiftDialog.setView(layout);
        dialog = shiftDialog.create();
        dialog.show();
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        attributes.width = dm.widthPixels * 4 / 5;
        attributes.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(attributes);
    }
    /**
     * Gathers the selected entries of the shown list into mBatchDelAmbaList and, only when at
     * least one is found, shows a confirmation with the count. With nothing selected, no dialog
     * appears.
     */
    private void delLocalBatchFileDialog() {
        //确定要删除吗
        int selNum = 0;
        // 只保留本次选中的文件
        mBatchDelAmbaList.clear();
        if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
            if (photoList != null && photoList.size() > 0) {
                for (int i = 0; i < photoList.size(); i++) {
                    if (photoList.get(i).getIsSelect()) {
                        selNum++;
                        mBatchDelAmbaList.add(photoList.get(i));
                    }
                }
            }
        }else {
            if (videoList != null && videoList.size() > 0) {
                for (int i = 0; i < videoList.size(); i++) {
                    if (videoList.get(i).getIsSelect()) {
                        selNum++;
                        mBatchDelAmbaList.add(videoList.get(i));
                    }
                }
            }
        }
        if (selNum > 0) {
            //先得到构造器
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
            TextView tip = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
            // The count sits between two string resources, so with 3 entries selected the text
            // reads delalltitle1, then "3", then delalltitle2.
            tip.setText(getResources().getString(R.string.delalltitle1) + selNum + getResources().getString(R.string.delalltitle2));
            Button btnOK = (Button)layout.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //OK
                    g_interruptDown = 0;
                    // Deletion runs in doInBackground, off the UI thread. onPreExecute shows a
                    // cancelable progress dialog, and onPostExecute closes it once
                    // deleteSelectedFiles has returned.
                    AsyncTask<Object, Object, Boolean> mTask = new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            mPD = new ProgressDialog(mContext);
                            mPD.setCancelable(true);
                            mPD.setMessage(getString(R.string.tip_deleting));
                            mPD.show();
                        }
                        @Override
                        protected Boolean doInBackground(Object... vID) {
                            deleteSelectedFiles();
                            return true;
                        }
                        @Override
                        protected void onPostExecute(Boolean b) {
                            if (b) {
                                mPD.cancel();
                            }
                        }
                        @Override
                        protected void onCancelled() {
                            g_interruptDown = 1;
                        }
                    };
                    mTask.execute();
                    // The confirmation closes right after the task starts, and the progress dialog
                    // takes its place.
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            Button btnCancel = (Button)layout.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            //先构造一个builder对象
            AlertDialog.Builder shiftDialog = new AlertDialog.Builder(mContext, R.style.show_dialog);
            shiftDialog.setCancelable(true);
            shiftDialog.setView(layout);
            dialog = shiftDialog.create();
            dialog.show();
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            attributes.width = dm.widthPixels * 4 / 5;
            attributes.height = dm.widthPixels * 3 / 5;
            dialog.getWindow().setAttributes(attributes);
        }
    }
    //删除批量选中的文件
    private void deleteSelectedFiles(){
        //等待删除完毕
        try {
            // Runs on the AsyncTask worker thread and goes through the batch in order. Each file
            // that is deleted posts a Runnable that removes its entry from the shown list. Each
            // Runnable captures its own path, so the removal stays correct even though it runs
            // later. Files that are missing or fail to delete keep their entries.
            if (mBatchDelAmbaList != null && mBatchDelAmbaList.size() > 0) {
                for (int i = 0; i < mBatchDelAmbaList.size(); i++) {
                    ambaDelMediaInfoBean = mBatchDelAmbaList.get(i);
                    if (ambaDelMediaInfoBean != null) {
                        final String path = ambaDelMediaInfoBean.getPath();
                        LogUtils.e("ambaDelMediaInfoBean", "11111=======" + ambaDelMediaInfoBean.getPath());
                        File f = new File(ambaDelMediaInfoBean.getPath());
                        if (f.exists()) {
                            if (f.delete()) {
                                // Clearing ambaDelMediaInfoBean once the file is gone is the
                                // signal DeleteFileThread waits for.
                                ambaDelMediaInfoBean = null;
                                if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                                    if (photoList != null && photoList.size() != 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The shown list changes only here on the UI
                                                // thread, together with its notification. Only the
                                                // first entry with the same path is removed.
                                                for (int j = 0; j < photoList.size(); j++) {
                                                    if (TextUtils.equals(photoList.get(j).getPath(), path)) {
                                                        photoList.remove(j);
                                                        break;
                                                    }
                                                }
                                                if (mAmbaMediaDataAdapter != null)
                                                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }else {
                                    if (videoList != null && videoList.size() != 0) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (int j = 0; j < videoList.size(); j++) {
                                                    if (TextUtils.equals(videoList.get(j).getPath(), path)) {
                                                        videoList.remove(j);
                                                        break;
                                                    }
                                                }
                                                if (mAmbaMediaDataAdapter != null)
                                                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Batch deleter that takes entries from the front of mBatchDelAmbaList one at a time, until
     * the list is empty or g_interruptDown becomes 1. It deletes files and edits the shown list on
     * its own thread, and posts only the adapter notification to the UI thread.
     */
    public class DeleteFileThread extends Thread {
        @Override
        public void run() {
            isDeleting = 1;
            while (g_interruptDown != 1 && mBatchDelAmbaList.size() > 0) {
                //如果当前正在删除, 则用sleep 50 ms
                if (ambaDelMediaInfoBean != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else {
                    ambaDelMediaInfoBean = mBatchDelAmbaList.remove(0);
                    if (ambaDelMediaInfoBean != null) {
                        final String path = ambaDelMediaInfoBean.getPath();
                        LogUtils.e("ambaDelMediaInfoBean", "11111=======" + ambaDelMediaInfoBean.getPath());
                        File f = new File(ambaDelMediaInfoBean.getPath());
                        if (f.exists()) {
                            if (f.delete()) {
                                if (curLocalIn == IntenetUrl.LOCAL_IN_PHOTO) {
                                    if (photoList != null && photoList.size() != 0) {
                                        for (int j = 0; j < photoList.size(); j++) {
                                            if (TextUtils.equals(photoList.get(j).getPath(), path)) {
                                                photoList.remove(j);
                                                // The field is cleared only when the path is found
                                                // in the list, and that is what lets the loop take
                                                // the next entry.
                                                ambaDelMediaInfoBean = null;
                                            }
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mAmbaMediaDataAdapter != null)
                                                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }else {
                                    if (videoList != null && videoList.size() != 0) {
                                        for (int j = 0; j < videoList.size(); j++) {
                                            if (TextUtils.equals(videoList.get(j).getPath(), path)) {
                                                videoList.remove(j);
                                                ambaDelMediaInfoBean = null;
                                            }
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mAmbaMediaDataAdapter != null)
                                                    mAmbaMediaDataAdapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
            isDeleting = 0;
        }
    }
    /**
     * Sorts the list in place. Only g_sortItem 2, by name, is handled; any other value makes every
     * comparison return 0, and since Collections.sort is stable the order stays as scanned.
     */
    private void sortData(ArrayList<VideoBean> list) {
        if (!list.isEmpty()) {
            Collections.sort(list, new Comparator<VideoBean>() {
                @Override
                public int compare(VideoBean tObj1, VideoBean tObj2) {
                    if (g_sortItem == 2) {
                        return CompareFileName(tObj1, tObj2, g_sortAorD);
                    } else {
                        return 0;
                    }
                }
            });
        }
    }
    /**
     * g_sortItem picks the sort key used by sortData, and g_sortAorD is the sign applied to each
     * name comparison.
     */
    public int g_sortItem = 2;
    public int g_sortAorD = 1;
    /**
     * Removes the underscores from each display name and reads characters 3 through 16 as a
     * 14-digit number; for "XYZ12345678_901234.mp4" this gives 12345678901234. A smaller first
     * value returns g_sortAorD, so with g_sortAorD at 1 larger numbers come first. A name shorter
     * than 17 characters after the removal, or one with non-digits there, throws, and the catch
     * returns 0 so that pair compares equal.
     */
    public int CompareFileName(VideoBean tObj1, VideoBean tObj2, int iSortOder) {
        //yyyyMMdd_HHmmss
        try {
            String tS1 = tObj1.getDisplayName().replaceAll("_", "");
            String tS2 = tObj2.getDisplayName().replaceAll("_", "");
            LogUtils.e("TAG","tS1=="+tS1.substring(3,17));
            LogUtils.e("TAG","tS2=="+tS2.substring(3,17));
            long sorceValue = Long.valueOf(tS1.substring(3,17));
            long destValue = Long.valueOf(tS2.substring(3,17));
            if (sorceValue < destValue) {
                return g_sortAorD * (1);
            } else if (sorceValue > destValue) {
                return g_sortAorD * (-1);
            } else {
                return (0);
            }
        }catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    /**
     * 处理本地video和photo
     */
    private class scanerVideoAsyncTask extends AsyncTask<Void,Integer,Boolean>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog is shown on the UI thread as soon as execute is called. Touching
            // outside closes only the dialog; the scan keeps running.
            loadingDialog = new LoadingDialog(mContext,getResources().getString(R.string.load_data));
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.show();
        }

        /**
         * Both lists are built on the worker thread from sPathPic, which prepareSdPath sets in the
         * permission callback before this task starts. Without mounted storage sPathPic is null,
         * the lists stay null and the no-data view shows. The UI is refreshed only in
         * onPostExecute on the UI thread.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (sPathPic == null) {
                return true;
            }
            //photo list
            photoList = new ArrayList<>();
            photoList = getPhotoFile(sPathPic);
            //video list
            videoList = new ArrayList<>();
            videoList = getVideoFile(sPathPic);
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (loadingDialog != null && loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
            // Shows whichever tab is current when the scan ends, which may differ from the tab at
            // start.
            refreshUI();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Logs only when BaseApplication's getIsAmba returns true; nothing else happens when the
        // activity stops.
        if (BaseApplication.getIntance().getIsAmba()) {
            LogUtils.e(TAG, "onStop---------------------------------------------------------------");
        }
    }
}
