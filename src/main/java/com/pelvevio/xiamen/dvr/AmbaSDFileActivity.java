/*
 * Lists the media files a remote device reports through the bound ReceivedDvrDataService, in
 * photo, guard and playback categories, and lets the user stream, download, open, sort and delete
 * them, remotely or locally. onServiceConnected registers a listener and requests a listing;
 * listing replies reach receivedDvrMediaData and transfer or delete events reach dataChannelEvent,
 * both on the UI thread. mAmbaList is the shared model: rebuilt from each reply, sorted in place,
 * read by AmbaMediaDataAdapter and edited by the handlers before RefreshUI redraws. Static flags
 * hold download, selection and batch-delete state, and a Handler checks Wi-Fi each second.
 */
package com.pelvevio.xiamen.dvr;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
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
import android.widget.Toast;

import com.brisavio.remotecamera.connectivity.IChannelListener;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.eltavo.stkcamviewer.ShowDialogSelectAdapter;
import com.pelvevio.xiamen.dvr.adapter.AmbaMediaDataAdapter;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.dao.AmbaMediaInfoBean;
import com.pelvevio.xiamen.dvr.dao.ShowDialogBean;
import com.pelvevio.xiamen.dvr.service.ReceivedDvrDataService;
import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.SingleMediaScanner;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelvevio.xiamen.dvr.VideoActivity;

/*
* 功能：Amba SD文件
*
* */
public class AmbaSDFileActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = "AmbaSDFileActivity";
    private Context mContext;
    private DisplayMetrics dm;
    private LoadingDialog loadingDialog;
    private LinkWifi linkWifi;

    private LinearLayout btnBack;
    private ReceivedDvrDataService mReceivedDvrDataService;
    private boolean mIsBound = false;
    private RadioGroup fileRadioGroup;
    private RadioButton photo_file;
    private RadioButton guard_file;
    private RadioButton playback_file;
    /**
     * Selects which remote category is listed, which remote folder downloads and deletes use, and
     * which entries the operation menu offers. It starts on the playback category, and each radio
     * change sets it before the new listing is requested.
     */
    private int curLocalInFile = IntenetUrl.PLAYBACK_FILE;

    private LinearLayout noDataLayout;
    private ImageView no_data_image;
    private TextView lbTitle;
    /**
     * Holds the row id from the last list tap. In delete mode it is cast to int and used as the
     * index into mAmbaList whose selection flag is flipped.
     */
    private static long click_Id = -1;
    private AlertDialog dialog;

    private List<ShowDialogBean> mList = new ArrayList<>();

    private static final int REQUEST_CODE_PERMISSION_SD = 100;
    private static final int REQUEST_CODE_SETTING = 300;
    /**
     * Stop flag shared by the batch delete. DeleteFileThread and WaitDeleteCompleted both end
     * their loops once it is 1. The waiter task's onCancelled sets it, and it is reset to 0 before
     * each batch and in onDestroy.
     */
    public static int g_interruptDown=0;
    /**
     * Remote path of the current download (folder prefix plus file name). cancelGetFile uses it to
     * name the transfer to stop, and the interrupt toast shows it.
     */
    private String mGetFileName;
    private AlertDialog downDialog;

    private ListView sd_file_list;
    private AmbaMediaDataAdapter mAmbaMediaDataAdapter;
    /**
     * Set in onCreate to the DCIM folder on external storage. Every local copy lives at
     * RootFilePath + sSubDir + "/" + filename, and each check for an existing download builds that
     * same path.
     */
    private static String RootFilePath = "";
    private static String sSubDir = "";
    /**
     * Set by the file-size event and compared with fileLocalSize when the finish event arrives. A
     * download counts as complete only when the two are equal.
     */
    private long fileRemoteSize;
    private long fileLocalSize;
    /**
     * 1 from the moment a download is requested until it finishes, fails the size check, is
     * cancelled or is interrupted. While it is 1, sorting and the item menu are refused and the
     * back key does not finish the activity.
     */
    private static int nIsDownloadRunning=0;
    private DonutProgress downProgress;
    /**
     * The entry the operation menu was last opened for. Download, open, single delete, local
     * delete and the progress dialog title all read it, so it must be set before any of them runs.
     * It becomes null after a local delete succeeds.
     */
    private AmbaMediaInfoBean ambaMediaInfoBean;
    private TextView down_name;
    private RelativeLayout downlayout;
    private LinearLayout tip_layout;
    public ProgressDialog mPD;

    private RelativeLayout btnFileSort;
    /**
     * Sort key used by sortData: 0 is start time, 1 is size, 2 is the number inside the file name.
     * g_sortAorD multiplies the comparison result, so it sets the direction.
     */
    public int g_sortItem=0;
    /**
     * With the default key 0 and -1, a later start time compares as -1, so the newest entries come
     * first.
     */
    public int g_sortAorD = -1;

    /**
     * 1 while multi-select is active. In that state the adapter shows check boxes, item taps
     * toggle selection instead of opening the menu, and a successful delete reply removes the
     * entry locally rather than reloading the listing.
     */
    private static int isInDelMode = 0;
    /**
     * Toggle for the select-all button: 0 means the next press selects every entry, 1 means it
     * clears them.
     */
    private static int isSelFileAll = 0;
    private Button btnFileCancel;
    private Button btnFileSelAll;
    private Button btnFileDelete;
    private RelativeLayout rl_filemenu;
    private boolean canFinishBack = true;

    /**
     * The current listing. receivedDvrMediaData clears and refills it, sortData reorders it in
     * place, and the adapter is built on it, so any change here must be followed by RefreshUI to
     * appear on screen.
     */
    private ArrayList<AmbaMediaInfoBean> mAmbaList = new ArrayList<AmbaMediaInfoBean>();
    private ProgressDialog mProgressDialog;
    /**
     * Queue for a batch remote delete. delAmbaBatchFileDialog fills it with the selected entries,
     * and DeleteFileThread takes them from the front one at a time.
     */
    private ArrayList<AmbaMediaInfoBean> mBatchDelAmbaList = new ArrayList<AmbaMediaInfoBean>();
    /**
     * The batch entry whose remote delete is waiting for a reply. While it is non-null
     * DeleteFileThread sends nothing more, and the delete handler in dataChannelEvent sets it back
     * to null.
     */
    private AmbaMediaInfoBean ambaDelMediaInfoBean;
    /**
     * 1 while a batch delete runs. WaitDeleteCompleted polls it to decide when to close the
     * progress dialog.
     */
    private static int isDeleting;
    private boolean mIsPreview;

    // 每秒检查Wi-Fi连接，断开后自动finish()
    private WifiCheckHandler mHandler = new WifiCheckHandler(this);
    /**
     * The activity is reached through a WeakReference, so a queued message whose activity has been
     * collected does nothing. Only message 1 is handled.
     */
    private static class WifiCheckHandler extends Handler {
        private WeakReference<Context> reference;
        public WifiCheckHandler(Context context) {
            reference = new WeakReference<>(context);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AmbaSDFileActivity activity = (AmbaSDFileActivity) reference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        // The next check is queued before the Wi-Fi test, so polling continues
                        // every 1000 ms until onDestroy removes all messages from the handler.
                        activity.mHandler.sendEmptyMessageDelayed(1, 1000);
                        if (!activity.linkWifi.isWifiConn()) {
                            activity.finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The storage permission is requested first, then local paths are set, the window is
        // configured and the views are built. The service is bound last, and the Wi-Fi poll starts
        // at the end.
        super.onCreate(savedInstanceState);
        LogUtils.e(TAG,"onCreate");
        mContext = this;
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        linkWifi = new LinkWifi(mContext);
        requestP();
        RootFilePath = Environment.getExternalStorageDirectory() + "/DCIM/";
        LogUtils.e(TAG,"RootFilePath=="+RootFilePath);
        sSubDir = getResources().getString(R.string.subdir);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // requestWindowFeature must run before setContentView, because the framework refuses
        // window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_amba_sdfile);
        initView();
        // Binding is asynchronous, so the first listing is requested from onServiceConnected.
        // Until the service connects, getAmbaSDFileList only shows the loading dialog.
        doBindService();

        mHandler.sendEmptyMessage(1);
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
    protected void onStop() {
        super.onStop();
       if(BaseApplication.getIntance().getIsAmba()) {
           LogUtils.e(TAG, "onStop---------------------------------------------------------------");
      }
    }

    @Override
    protected void onDestroy() {
        // The flags are static and outlive this instance. Resetting them keeps a later instance
        // from starting with a download marked as running or with delete mode on. Removing all
        // handler messages stops the one-second Wi-Fi poll.
        super.onDestroy();
        nIsDownloadRunning=0;
        isSelFileAll = 0;
        g_interruptDown=0;
        isInDelMode = 0;
        doUnbindService();
        if(loadingDialog!=null)
            if(loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        if(mHandler!=null)
            mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onClick(View view) {
        // Back finishes the activity. Sort opens the sort dialog unless a download is running, in
        // which case a toast appears instead.
        switch (view.getId()){
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnSort:
                if(nIsDownloadRunning==1)
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.downing),Toast.LENGTH_SHORT).show();
                else
                    showSortDialog();
                break;

        }
    }
    private void initView(){
        // The loading dialog appears at once and stays until a listing reply, a parse failure or
        // RefreshUI dismisses it. Touching outside it also closes it.
        loadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.load_data));
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
        btnBack = (LinearLayout)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        lbTitle = (TextView) findViewById(R.id.listtitle);
        lbTitle.setText(getResources().getString(R.string.title_file_activity));
        fileRadioGroup = (RadioGroup) findViewById(R.id.fileRadioGroup);
        // Each category change stores the new category first, because getAmbaSDFileList and the
        // later reply both read curLocalInFile to pick the remote list and the adapter mode.
        fileRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.photo_file){
                    curLocalInFile=IntenetUrl.PHOTO_FILE;
                    getAmbaSDFileList();
                }else if(checkedId == R.id.guard_file){
                    curLocalInFile = IntenetUrl.GUARD_FILE;
                    getAmbaSDFileList();
                }else if(checkedId == R.id.playback_file){
                    curLocalInFile = IntenetUrl.PLAYBACK_FILE;
                    getAmbaSDFileList();
                }
            }
        });
        photo_file=(RadioButton)findViewById(R.id.photo_file);
        guard_file=(RadioButton)findViewById(R.id.guard_file);
        playback_file=(RadioButton)findViewById(R.id.playback_file);
        noDataLayout = (LinearLayout)findViewById(R.id.no_data);
        noDataLayout.setVisibility(View.GONE);
        no_data_image = (ImageView)findViewById(R.id.no_data_image);
        showImageDrawable(R.drawable.no_data,no_data_image);
        rl_filemenu = (RelativeLayout) findViewById(R.id.rlfilemenu);

        btnFileCancel = (Button) findViewById(R.id.btnCancel);
        // Cancel leaves multi-select: every selection flag is cleared, isInDelMode returns to 0 so
        // RefreshUI hides the check boxes, and the action bar is hidden.
        btnFileCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAmbaList != null && mAmbaList.size() > 0) {
                    for (int i = 0; i < mAmbaList.size(); i++) {
                        mAmbaList.get(i).setIsSel(false);
                    }
                }
                isInDelMode = 0;
                AmbaSDFileActivity.this.RefreshUI();
                rl_filemenu.setVisibility(View.GONE);
            }
        });

        btnFileSelAll = (Button) findViewById(R.id.btnSelAll);
        // Works only in delete mode. The first press sets every entry selected and turns
        // isSelFileAll to 1; the next press clears them all, and (1 + 1) % 2 gives 0. With an
        // empty list the toggle stays as it was.
        btnFileSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (isInDelMode == 1) {
                        if (mAmbaList != null && mAmbaList.size() > 0) {
                            for (int i = 0; i < mAmbaList.size(); i++) {
                                if (isSelFileAll == 1) {
                                    mAmbaList.get(i).setIsSel(false);
                                } else {
                                    mAmbaList.get(i).setIsSel(true);
                                }
                            }
                            isSelFileAll = (isSelFileAll + 1) % 2;
                        }
                        AmbaSDFileActivity.this.RefreshUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        btnFileDelete = (Button) findViewById(R.id.btnDelSel);
        btnFileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delAmbaBatchFileDialog();
            }
        });

        sd_file_list =(ListView)findViewById(R.id.sd_file_list);
        // In delete mode a tap flips the selection of the entry at the row id. Otherwise a running
        // download brings its progress dialog back, and if no download is running the operation
        // menu opens for position i. An out-of-range index throws and is caught.
        sd_file_list
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view,
                                            int i, long id) {
                        click_Id = id;

                        try {
                            if (isInDelMode == 1) {
                                mAmbaList.get((int) click_Id).setIsSel(mAmbaList.get((int) click_Id).getIsSel() ? false : true);
                                AmbaSDFileActivity.this.RefreshUI();
                            } else {
                                if(nIsDownloadRunning==1) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downing), Toast.LENGTH_SHORT).show();
                                    showDownDialog();
                                }else
                                    showClickDialog(i);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // A long press enters multi-select and shows the action bar; all three category branches
        // make the same RefreshUI call. Returning true consumes the press, so the tap handler does
        // not also run. In delete mode nothing further happens.
        sd_file_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (isInDelMode == 0){
                    isInDelMode = 1;
                    if(curLocalInFile==IntenetUrl.PHOTO_FILE){//photo
                        AmbaSDFileActivity.this.RefreshUI();
                    }else if(curLocalInFile==IntenetUrl.PLAYBACK_FILE){//playblack
                        AmbaSDFileActivity.this.RefreshUI();
                    }else if(curLocalInFile==IntenetUrl.GUARD_FILE){//guard
                        AmbaSDFileActivity.this.RefreshUI();
                    }
                    rl_filemenu.setVisibility(View.VISIBLE);
                }
                return true;
            }
        });
        sd_file_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        btnFileSort = (RelativeLayout) findViewById(R.id.btnSort);
        btnFileSort.setOnClickListener(this);
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not already running. mIsBound is set at once,
     * so doUnbindService unbinds only once even if it is called again.
     */
    public void doBindService() {
        LogUtils.e(TAG, "bindService");
        bindService(new Intent(this, ReceivedDvrDataService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    public void doUnbindService() {
        if (mIsBound) {
            mIsBound = false;
            unbindService(serviceConnection);
            LogUtils.e(TAG, "unbindService");
        }
    }

    /**
     * On connection the service is taken from its LocalBinder, the listener is registered, and
     * then the listing for the current category is requested. Requesting before registering would
     * risk losing the reply.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LogUtils.e(TAG, "onServiceConnected");
            mReceivedDvrDataService = ((ReceivedDvrDataService.LocalBinder)service).getService();
            mReceivedDvrDataService.setAmbaListMediaListener(new ReceivedDvrDataService.AmbaListMediaListener() {
                @Override
                public void handleDataChannelEvent(int msgid, final Object para, final String... results) {
                    LogUtils.e(TAG, "AmbaSDFileActivity--onServiceConnected-------handleDataChannelEvent-------para==" + para);
                    AmbaSDFileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dataChannelEvent(msgid, para, results);
                        }
                    });

                }
                @Override
                public void onData(String data) {
                    // The listing refills mAmbaList, which the shown adapter reads, so it is
                    // handled on the UI thread too.
                    AmbaSDFileActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            receivedDvrMediaData(data);
                        }
                    });
                }
            });
            getAmbaSDFileList();
        }

        // With the reference cleared, list, download, cancel and delete requests are skipped,
        // because each call site checks for null first.
        public void onServiceDisconnected(ComponentName className) {
            mReceivedDvrDataService = null;
        }
    };

    /**
     * Runs on the UI thread. The type of para depends on msgid: JSONObject for a delete, JSON text
     * for a cancelled transfer, Integer for progress, 0x204 and file size, and a local path string
     * for a finished download.
     */
    private void dataChannelEvent(int msgid,Object para,String... results){
        switch(msgid){
            case IChannelListener.CMD_CHANNEL_EVENT_DEL:
                try {
                    // For a delete, para arrives as a JSONObject, unlike a cancelled transfer where it
                    // is a JSON string. A wrong type throws and is caught below.
                    JSONObject jsonObject0 = (JSONObject)para;
                    if(jsonObject0.has("rval") && jsonObject0.has("msg_id")){
                        LogUtils.e(TAG,"rval=="+jsonObject0.getInt("rval"));
                        LogUtils.e(TAG,"msg_id=="+jsonObject0.getInt("msg_id"));
                        // rval 0 with msg_id 1281 is the only reply treated as a successful
                        // delete. Outside multi-select the whole listing is fetched again. In
                        // multi-select only the matching row is removed and the list is redrawn.
                        if(jsonObject0.getInt("rval") == 0
                                && jsonObject0.getInt("msg_id") == 1281){
                            //删除成功
                            if(isInDelMode == 0){
                                LogUtils.e(TAG,"删除完成");
                                showToast(getString(R.string.del_complete));
                                getAmbaSDFileList();
                            }else if(isInDelMode ==1 && ambaDelMediaInfoBean != null
                                    && mAmbaList != null && mAmbaList.size() > 0){
                                //多选删除过程中
                                for (int i = 0; i < mAmbaList.size(); i++) {
                                    // Entries are matched by file name. The first match is removed
                                    // and the loop stops, so the shifted indexes after the removal
                                    // are never visited.
                                    if (TextUtils.equals(mAmbaList.get(i).getFilename(), ambaDelMediaInfoBean.getFilename())) {
                                        mAmbaList.remove(i);
                                        // Clearing ambaDelMediaInfoBean is the signal
                                        // DeleteFileThread waits for before it sends the next
                                        // batch delete.
                                        ambaDelMediaInfoBean = null;
                                        break;
                                    }
                                }
                                RefreshUI();
                            }
                        }
                        // In batch mode any delete reply, also a refusal or one whose entry is no
                        // longer listed, ends the pending delete so the next one is sent.
                        if(isInDelMode == 1 && jsonObject0.getInt("msg_id") == 1281){
                            ambaDelMediaInfoBean = null;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            case IChannelListener.CMD_CHANNEL_EVENT_CANCEL_XFER:
                try {
                    // Here para is parsed from a string. rval 0 with msg_id 1287 is handled as an
                    // interrupted transfer: the running flag is cleared, the progress dialog closed
                    // and the partial local copy deleted, so it is not later listed as downloaded.
                    JSONObject jsonObject = new JSONObject((String)para);
                    if(jsonObject.has("rval") && jsonObject.has("msg_id")){
                        LogUtils.e(TAG,"rval=="+jsonObject.getInt("rval"));
                        LogUtils.e(TAG,"msg_id=="+jsonObject.getInt("msg_id"));
                        if(jsonObject.getInt("rval") == 0
                                &&  jsonObject.getInt("msg_id") == 1287){
                            LogUtils.e(TAG,"11111111111111111");
                            showToast(mGetFileName+getString(R.string.downinterrupt));
                            nIsDownloadRunning = 0;
                            dismissDownProgress();
                            String path = RootFilePath + sSubDir
                                    + "/" + ambaMediaInfoBean.getFilename();
                            LogUtils.e(TAG, "CMD_CHANNEL_EVENT_AMBA_CANCLE_XFER==" + path);
                            File file = new File(path);
                            boolean del = file.delete();
                            LogUtils.e(TAG,"delete uncomplete file======"+del);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // Builds a new progress dialog showing the download panel (argument 0). The filename
            // in the dialog comes from ambaMediaInfoBean, so the menu must have set it first.
            case IChannelListener.DATA_CHANNEL_EVENT_GET_START://开始下载
                try{
                    createDownProgress(0);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // The Integer in para goes straight to the donut view. After the dialog has been
            // hidden and downProgress replaced, updates go to the view of the latest dialog.
            case IChannelListener.DATA_CHANNEL_EVENT_GET_PROGRESS://下载进度
                if(downProgress!=null) {
                    downProgress.setProgress(((Integer) para).intValue());
                }
                break;
            case IChannelListener.DATA_CHANNEL_EVENT_GET_FINISH://下载完成
                 LogUtils.e(TAG,"DATA_CHANNEL_EVENT_GET_FINISH******************************************");
                 try {
                     // para is the local path of the finished file, and its length on disk becomes
                     // fileLocalSize for the size check below.
                     String filepath = (String) para;
                     File f_local = new File(filepath);
                     fileLocalSize = f_local.length();
                     LogUtils.e(TAG,"length=="+f_local.length()
                     );
                     // A download counts as complete only when the local length equals the size
                     // from the last file-size event. On a mismatch the dialog closes, the running
                     // flag is cleared, and the local file is left in place without the downloaded
                     // marker.
                     if(fileRemoteSize==fileLocalSize){
                         LogUtils.e(TAG,"文件大小一样================MD5值大小一样");
                         dismissDownProgress();
                         nIsDownloadRunning = 0;
                         // Beans are matched by file name. The matching bean is replaced by a copy
                         // whose size text gets four spaces and the downed string appended, the
                         // same marker receivedDvrMediaData writes for files already on disk.
                         if(mAmbaList!=null && mAmbaList.size()>0) {
                             for(int i=0;i<mAmbaList.size();i++){
                                 if(mAmbaList.get(i).getFilename().equals(ambaMediaInfoBean.getFilename())) {
                                     AmbaMediaInfoBean downloadedBean = new AmbaMediaInfoBean();
                                     downloadedBean.setHDR(mAmbaList.get(i).getHDR());
                                     downloadedBean.setHeight(mAmbaList.get(i).getHeight());
                                     downloadedBean.setWidth(mAmbaList.get(i).getWidth());
                                     downloadedBean.setLength(mAmbaList.get(i).getLength());
                                     downloadedBean.setStarttime(mAmbaList.get(i).getStarttime());
                                     downloadedBean.setFilename(mAmbaList.get(i).getFilename());
                                     downloadedBean.setFilesize(mAmbaList.get(i).getFilesize()+"    "+mContext.getResources().getString(R.string.downed));
                                     mAmbaList.set(i,downloadedBean);
                                     LogUtils.e(TAG,"ambaMediaInfoddBean=="+downloadedBean.getFilesize());

                                 }
                             }
                         }
                         RefreshUI();
                         // The finished file is passed to SingleMediaScanner only if it exists at
                         // the expected local path, which is built from the same root, sub-folder
                         // and name as the download target.
                         File fLocalDB = new File(RootFilePath + sSubDir
                                 + "/" + ambaMediaInfoBean.getFilename());
                         if (fLocalDB.exists()) {
                             new SingleMediaScanner(mContext, fLocalDB);
                         }
                     }else{
                         LogUtils.e(TAG,"文件大小不一样!=!=!=!=!=!=MD5值大小不一样");
                        dismissDownProgress();
                        nIsDownloadRunning = 0;
                    }
                } catch (Exception e) {
                     e.printStackTrace();
                 }
                 break;
            // Stores the remote size used by the finish check. A non-Integer para throws and
            // leaves the previous value in place.
            case IChannelListener.DATA_CHANNEL_EVENT_GET_FILE_SIZE://远程文件大小
                LogUtils.e(TAG,"DATA_CHANNEL_EVENT_GET_FILE_SIZE******************************************"+"param=="+para);
                try {
                    fileRemoteSize = ((Integer) para).intValue();
                    LogUtils.e(TAG,"DATA_CHANNEL_EVENT_GET_FILE_SIZE******************************************"+"fileRemoteSize=="+fileRemoteSize);
                }catch(Exception e){
                    e.printStackTrace();
                }
                break;
            // Replaces any earlier wait dialog, because showWaitDialog dismisses the previous
            // mProgressDialog before creating a new one.
            case 0x206://计算MD5
                showWaitDialog("Calculating MD5");
                break;
            // Updates whichever ProgressDialog was created last by showWaitDialog or
            // showProgressDialog.
            case 0x204://进度
                mProgressDialog.setProgress(((Integer) para).intValue());
                break;

        }
    }
    private void receivedDvrMediaData(String data) {
        // The old listing is cleared before parsing. Only a reply with rval 0 and msg_id 268435458
        // adds entries, so any other reply ends with an empty list and the no-data view.
        mAmbaList.clear();
        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has("rval") && jsonObject.has("msg_id")) {
                if (jsonObject.getInt("rval") == 0 &&
                        jsonObject.getInt("msg_id") == 268435458) {
                    //get media info list
                    JSONArray jsonArray = jsonObject.getJSONArray("listing");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject json = jsonArray.getJSONObject(i);
                        String fileName=null;
                        String fileStartTime=null;
                        String fileSize=null;
                        String fileLength=null;
                        String fileWidth=null;
                        String fileHeight=null;
                        String fileHDR=null;
                        if(json.has("filename")) {
                            fileName = json.getString("filename");
                            // Names with separators, NUL, "." or ".." are dropped, because the
                            // name is appended to both the local download folder path and the
                            // remote folder path.
                            if (!isPlainFileName(fileName)) {
                                LogUtils.e(TAG, "skip listing entry with path in name: " + fileName);
                                continue;
                            }
                        }
                        if(json.has("starttime")) {
                            fileStartTime = json.getString("starttime");

                        }
                        // An entry counts as already downloaded when the local file exists and its
                        // length equals the listed size converted by FileSizeUtil.replaceKB. Its
                        // size text then becomes "S    D", where D is the downed string, and the
                        // open and local-delete actions rely on the same size match.
                        if(json.has("filesize")) {
                            boolean isDown = false;
                            File file = new File(RootFilePath + sSubDir + "/" + fileName);
                            LogUtils.e(TAG,"file=="+file.getPath());
                            long tempSize = FileSizeUtil.replaceKB(json.getString("filesize"));
                            LogUtils.e(TAG,"tempSize=="+tempSize+" length== "+file.length());
                            if(file.exists() && tempSize == file.length()) {
                                isDown = true;
                            }
                            if(isDown)
                                fileSize = json.getString("filesize")+"    "+mContext.getResources().getString(R.string.downed);
                            else
                                fileSize = json.getString("filesize");
                            LogUtils.e(TAG,"filesize=="+fileSize);

                        }
                        if(json.has("length")) {
                            fileLength = json.getString("length");
                        }
                        if(json.has("width")) {
                            fileWidth = json.getString("width");
                        }
                        if(json.has("height")) {
                            fileHeight = json.getString("height");
                        }
                        if(json.has("HDR")) {
                            fileHDR = json.getString("HDR");
                        }
                        AmbaMediaInfoBean ambaMediaInfoBean = new AmbaMediaInfoBean();
                        ambaMediaInfoBean.setFilename(fileName);
                        ambaMediaInfoBean.setStarttime(fileStartTime);
                        ambaMediaInfoBean.setFilesize(fileSize);
                        ambaMediaInfoBean.setLength(fileLength);
                        ambaMediaInfoBean.setWidth(fileWidth);
                        ambaMediaInfoBean.setHeight(fileHeight);
                        ambaMediaInfoBean.setHDR(fileHDR);
                        ambaMediaInfoBean.setIsSel(false);
                        mAmbaList.add(ambaMediaInfoBean);
                    }
                }
            }
            // onData brings the reply to the UI thread, so the posted view changes run right away.
            if(mAmbaList!=null && mAmbaList.size()>0){
                AmbaSDFileActivity.this.sortData(mAmbaList);
                mAmbaMediaDataAdapter = new AmbaMediaDataAdapter(mContext,mAmbaList,curLocalInFile);
                AmbaSDFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        sd_file_list.setVisibility(View.VISIBLE);
                        noDataLayout.setVisibility(View.GONE);
                        sd_file_list.setAdapter(mAmbaMediaDataAdapter);
                        mAmbaMediaDataAdapter.notifyDataSetChanged();
                    }
                });
            }else{
                AmbaSDFileActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingDialog != null) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                        sd_file_list.setVisibility(View.GONE);
                        noDataLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
            if(loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Accepts a bare file name such as CLIP0001.MP4. It rejects null, empty, "." and "..", and any
     * name containing '/', '\' or a NUL character, such as a/CLIP0001.MP4.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty()
                && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf('\0') < 0;
    }

    /**
     * 获取Amba SD卡文件列表，并显示
     */
    private void getAmbaSDFileList() {
        // The request is asynchronous: the reply arrives through onData and ends in
        // receivedDvrMediaData. Any category other than photo or guard falls through to the normal
        // list. Without a connected service, only the dialog appears.
        if(loadingDialog!=null)
            loadingDialog.show();
        if(curLocalInFile==IntenetUrl.PHOTO_FILE){//photo
            if(mReceivedDvrDataService != null)
                mReceivedDvrDataService.getSDFilePhotoList();
        }else if(curLocalInFile==IntenetUrl.GUARD_FILE){//guard
            if(mReceivedDvrDataService != null)
                mReceivedDvrDataService.getSDFileEventList();
        }else{//playblack
            if(mReceivedDvrDataService != null)
                mReceivedDvrDataService.getSDFileNormalList();
        }
    }

    /**
     * Success is only logged. On failure, if the library reports the permission as always denied,
     * its settings dialog opens under REQUEST_CODE_SETTING, since the system will not ask again.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            if (requestCode == REQUEST_CODE_PERMISSION_SD) {
                LogUtils.e(TAG, "REQUEST_CODE_PERMISSION_SD-------------------------onSucceed------------------");
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            if (requestCode == REQUEST_CODE_PERMISSION_SD) {
                LogUtils.e(TAG, "REQUEST_CODE_PERMISSION_SD---------------------------onFailed-----------");
            }
            if (AndPermission.hasAlwaysDeniedPermission(AmbaSDFileActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(AmbaSDFileActivity.this, REQUEST_CODE_SETTING,dm).
                        show();
            }
        }
    };

    private void requestP() {
        // Asks for external storage write access, which the download folders under DCIM need. The
        // library calls the rationale listener when an explanation should be shown, and that
        // listener opens the library's own rationale dialog.
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSION_SD)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(AmbaSDFileActivity.this, rationale).show();
                    }
                })
                .start();
    }


    public void showImageDrawable(Integer imageId,ImageView imageView){
         imageView.setImageBitmap(ReadBitMap(mContext, imageId));
    }
    /**
     * Decodes a drawable resource as RGB_565, which uses 2 bytes per pixel instead of the 4 of
     * ARGB_8888 but has no alpha channel.
     */
    public Bitmap ReadBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is,null,opt);
    }

    private void showClickDialog(int i) {
        // The chosen entry is stored in ambaMediaInfoBean before the menu is built, because every
        // menu action and the later download events read that field.
        try {
            if(mAmbaList!=null && mAmbaList.size()>0 && mAmbaList.size()> i) {
                ambaMediaInfoBean = mAmbaList.get(i);
                String[] tempItems = getResources().getStringArray(R.array.select_file_items);
                String[] items = null;
                // The menu array's first item (playback) is kept only when playback is supported
                // and the tab is not photo; otherwise it is dropped. For example, on the photo
                // tab, position 0 becomes the array's second item, which the switch below maps to
                // download.
                if(IntenetUrl.g_SupportPlayback==1){//update playback
                    if(curLocalInFile==IntenetUrl.PHOTO_FILE){//photo
                        items = new String[tempItems.length - 1];
                        System.arraycopy(tempItems, 1, items, 0, tempItems.length - 1);
                    }else{
                        items = new String[tempItems.length];
                        System.arraycopy(tempItems, 0, items, 0, tempItems.length);
                    }
                }else{
                    items = new String[tempItems.length - 1];
                    System.arraycopy(tempItems, 1, items, 0, tempItems.length - 1);
                }
                // 自定义的dialog
                View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_operate_layout, null);
                ListView mListView = (ListView) layout.findViewById(R.id.listview);
                TextView title = (TextView) layout.findViewById(R.id.title);
                title.setText(getResources().getString(R.string.title_file_operate));
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        if (dialog != null)
                            dialog.dismiss();
                        String funName = "";

                        // The position-to-action tables must match the trimmed menu: photo and
                        // no-playback menus map 0 to 4, while the playback menu shifts everything
                        // by one and adds playback at 0. A position with no case leaves funName
                        // empty, and nothing happens.
                        if(curLocalInFile==IntenetUrl.PHOTO_FILE){//photo
                            switch(i){
                                case 0:
                                    funName = "download";
                                    break;
                                case 1:
                                    funName = "open";
                                    break;
                                case 2:
                                    funName = "delete";
                                    break;
                                case 3:
                                    funName = "delsd";
                                    break;
                                case 4:
                                    funName = "delallsd";
                                    break;
                            }
                        }else{
                            if(IntenetUrl.g_SupportPlayback==1){
                                switch(i){
                                    case 0:
                                        funName = "playback";
                                        break;
                                    case 1:
                                        funName = "download";
                                        break;
                                    case 2:
                                        funName = "open";
                                        break;
                                    case 3:
                                        funName = "delete";
                                        break;
                                    case 4:
                                        funName = "delsd";
                                        break;
                                    case 5:
                                        funName = "delallsd";
                                        break;
                                }
                            }else{
                                switch(i){
                                    case 0:
                                        funName = "download";
                                        break;
                                    case 1:
                                        funName = "open";
                                        break;
                                    case 2:
                                        funName = "delete";
                                        break;
                                    case 3:
                                        funName = "delsd";
                                        break;
                                    case 4:
                                        funName = "delallsd";
                                        break;
                                }
                            }
                        }
                        // Playback streams from the device over HTTP: host plus the event or
                        // normal video path plus the file name goes to VideoActivity, so no local
                        // copy is needed.
                        if (funName.equals("playback")) {
                            if(curLocalInFile == IntenetUrl.GUARD_FILE){//event
                                String livePath = IntenetUrl.HOST_PATH_HTTP + IntenetUrl.LIVE_PLAY_PATH_VIDEO_EVENT + ambaMediaInfoBean.getFilename();
                                LogUtils.e(TAG, "livePath==" + livePath);
                                Intent intent = new Intent(mContext, VideoActivity.class);
                                intent.putExtra("videoPath", livePath);
                                startActivity(intent);
                            }else{//normal
                                String livePath = IntenetUrl.HOST_PATH_HTTP + IntenetUrl.LIVE_PLAY_PATH_VIDEO + ambaMediaInfoBean.getFilename();
                                LogUtils.e(TAG, "livePath==" + livePath);
                                Intent intent = new Intent(mContext, VideoActivity.class);
                                intent.putExtra("videoPath", livePath);
                                startActivity(intent);
                            }
                        } else if (funName.equals("download")) {
                            try {
                                // Both local folders are created before the space check, so a
                                // missing folder never makes the download fail.
                                File sPathRoot = new File(RootFilePath);
                                LogUtils.e(TAG,"sPathRoot=="+sPathRoot);

                                if(!sPathRoot.exists()) {
                                    sPathRoot.mkdirs();

                                }
                                File sPathWb = new File(RootFilePath + sSubDir);
                                LogUtils.e(TAG,"sPathWb=="+sPathWb);
                                if(!sPathWb.exists()) {
                                    sPathWb.mkdirs();

                                }
                                File path = Environment.getExternalStorageDirectory();
                                StatFs stat = new StatFs(path.getPath());
                                long blockSize = stat.getBlockSize();
                                long availableBlocks = stat.getAvailableBlocks();
                                // Free space is block size times available blocks on the external
                                // storage root, for example 4096 × 250000 = 1,024,000,000 bytes,
                                // and it must be larger than the listed file size for the download
                                // to start.
                                long availableSize = blockSize * availableBlocks;
                                long filesize = FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize());
                                if (availableSize > filesize) {
                                    String pathLocal = RootFilePath + sSubDir + "/"
                                            + ambaMediaInfoBean.getFilename();
                                    File fLocal = new File(pathLocal);
                                    // A local copy whose length already equals the listed size
                                    // counts as downloaded, and only a toast appears. A shorter or
                                    // missing file leads to a new request.
                                    if(fLocal.exists() && fLocal.length() == FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize())){
                                        showToast(AmbaSDFileActivity.this.getResources().getString(R.string.downed));
                                    }else{
                                        LogUtils.e(TAG,"sPathWb11111=="+fLocal);
                                        // The remote path is recorded and the running flag set
                                        // before the request is sent, so cancel and the interrupt
                                        // handler can name the transfer. The progress dialog
                                        // appears only when the start event arrives.
                                        if(mReceivedDvrDataService != null){
                                            if (curLocalInFile == IntenetUrl.PHOTO_FILE) {//photo
                                                LogUtils.e(TAG,"downpath==" + IntenetUrl.DOWNPATH_PHOTO + ambaMediaInfoBean.getFilename());
                                                mGetFileName = IntenetUrl.DOWNPATH_PHOTO + ambaMediaInfoBean.getFilename();
                                                nIsDownloadRunning = 1;
                                                mReceivedDvrDataService.downAmbaSDFile(IntenetUrl.DOWNPATH_PHOTO + ambaMediaInfoBean.getFilename());
                                            } else if (curLocalInFile == IntenetUrl.GUARD_FILE) {//event
                                                LogUtils.e(TAG,"downpath==" + IntenetUrl.DOWNPATH_GUARD + ambaMediaInfoBean.getFilename());
                                                mGetFileName = IntenetUrl.DOWNPATH_GUARD + ambaMediaInfoBean.getFilename();
                                                nIsDownloadRunning = 1;
                                                mReceivedDvrDataService.downAmbaSDFile(IntenetUrl.DOWNPATH_GUARD + ambaMediaInfoBean.getFilename());
                                            } else {//normal
                                                LogUtils.e(TAG,"downpath==" + IntenetUrl.DOWNPATH_VIDEO + ambaMediaInfoBean.getFilename());
                                                mGetFileName = IntenetUrl.DOWNPATH_VIDEO + ambaMediaInfoBean.getFilename();
                                                nIsDownloadRunning = 1;
                                                mReceivedDvrDataService.downAmbaSDFile(IntenetUrl.DOWNPATH_VIDEO + ambaMediaInfoBean.getFilename());
                                            }
                                        }
                                    }
                                } else {
                                    showToast(getString(R.string.downerr_nostorage));
                                }

                            } catch (Exception e) {
                                LogUtils.e("e2", "e2.printStackTrace()==" + e);
                                showToast(getString(R.string.downerr_sdcard));
                                e.printStackTrace();
                            }
                        } else if (funName.equals("delete")) {
                            delAmbaFileDialog();
                        } else if (funName.equals("open")) {
                            try {
                                String pathLocal = RootFilePath + sSubDir + "/"
                                        + ambaMediaInfoBean.getFilename();
                                File fLocal = new File(pathLocal);
                                LogUtils.e("e2", "e2.fLocal.length()==" + fLocal.length() + "    FileSizeUtil.replaceKB(mContext,ambaMediaInfoBean.getFilesize())==" + FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize()));
                                LogUtils.e(TAG, "fLocal.exists()==" + fLocal.exists());
                                if (fLocal.exists() && fLocal.length() == FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize())) {
                                    if (ambaMediaInfoBean.getFilename().contains(".MOV") ||
                                            ambaMediaInfoBean.getFilename().contains(".AVI") ||
                                            ambaMediaInfoBean.getFilename().contains(".WAV") ||
                                            ambaMediaInfoBean.getFilename().contains(".MP4")) {
                                        Intent intent = new Intent(mContext, VideoActivity.class);
                                        intent.putExtra("videoPath", pathLocal);
                                        startActivity(intent);
                                    } else {
                                        Intent it = new Intent("android.intent.action.VIEW");
                                        it.addCategory("android.intent.category.DEFAULT");
                                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= 24) {//android 7.0fileProvider
                                            uri = FileProvider.getUriForFile(mContext,
                                                    "com.pelvevio.xiamen.dvr.fileprovider",
                                                    new File(pathLocal));
                                            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        } else {
                                            uri = Uri.fromFile(new File(pathLocal));
                                        }
                                        it.setDataAndType(uri, "image/*");

                                        startActivity(it);
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getResources()
                                                    .getString(R.string.downneed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (funName.equals("delsd")) {
                            try {
                                String pathLocal = RootFilePath + sSubDir + "/"
                                        + ambaMediaInfoBean.getFilename();
                                File fLocal = new File(pathLocal);
                                // Deleting one local copy is offered only when a complete copy
                                // exists. Deleting all local copies asks for confirmation without
                                // any check.
                                if (fLocal.exists() && fLocal.length() == FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize())) {
                                    showDeleteLocalFileDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            getResources().getString(R.string.downneed),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if(funName.equals("delallsd")){
                            deleteAllLocalFileDialog();
                        }
                    }
                });
                // mList is shared with the sort dialog, so it is cleared before it is filled with
                // this menu's items.
                mList.clear();
                if(items!=null) {
                    for (int j = 0; j < items.length; j++) {
                        ShowDialogBean bean = new ShowDialogBean();
                        bean.setName(items[j]);
                        mList.add(bean);
                    }
                    mListView.setAdapter(new ShowDialogSelectAdapter(mContext, mList));
                }
                // 设置自定义Dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
                builder.setCancelable(true);
                builder.setView(layout);
                dialog = builder.create();
                dialog.show();
                // The size is set after show. Both dimensions derive from screen width: on a
                // 1080-pixel-wide display this gives 864 × 648 pixels.
                android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                        .getAttributes();
                lp.width = dm.widthPixels*4/5;
                lp.height = dm.widthPixels*3/5;
                dialog.getWindow().setAttributes(lp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 另外显示 Toast 提示
     * @param msg
     */
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /******
     * 创建 下载 进度显示 dialog
     *******/
    private void createDownProgress(int nShow){
        // Each call inflates a fresh layout and reassigns downProgress, down_name and downDialog,
        // so progress events always reach the newest dialog. With nShow 0 the progress panel shows
        // and the tip panel is hidden.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_download_tip, null);
        downlayout = (RelativeLayout) layout.findViewById(R.id.download_layout);
        tip_layout = (LinearLayout) layout.findViewById(R.id.tip_layout);
        if(nShow==0) {
            downlayout.setVisibility(View.VISIBLE);
            tip_layout.setVisibility(View.GONE);
        }else{
            downlayout.setVisibility(View.GONE);
            tip_layout.setVisibility(View.VISIBLE);
        }
        downProgress = (DonutProgress) downlayout.findViewById(R.id.down_progress);
        down_name = (TextView) downlayout.findViewById(R.id.down_name);
        if(!TextUtils.isEmpty(ambaMediaInfoBean.getFilename())){
            down_name.setText(ambaMediaInfoBean.getFilename());
        }
        Button btnOK = (Button) downlayout.findViewById(R.id.down_btn_ok);
        // On the photo tab the button that leads to stopping the download is hidden, so the dialog
        // stays until the transfer ends.
        if(curLocalInFile==IntenetUrl.PHOTO_FILE){//photo
            btnOK.setVisibility(View.GONE);
        }else{
            btnOK.setVisibility(View.VISIBLE);
        }
        // Hiding the progress dialog sets downDialog to null. If the user then declines to stop,
        // showDownDialog builds a new dialog whose ring starts at 0 until the next progress event.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e(TAG, "KeyBack stop down");
                dismissDownProgress();
                if (dialog != null)
                    dialog.dismiss();
                createDownTip();

            }});

        TextView  tip_text = (TextView)tip_layout.findViewById(R.id.show_dialog_alert_text);
        tip_text.setText(getResources().getString(R.string.deldowntitle)+"\n");

        Button btnOKCal = (Button) tip_layout.findViewById(R.id.btnOK);
        btnOKCal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e(TAG, "KeyBack stop down");
                if (mReceivedDvrDataService != null && !TextUtils.isEmpty(mGetFileName))
                    mReceivedDvrDataService.cancelGetFile(mGetFileName);
                nIsDownloadRunning=0;
                dismissDownProgress();
                if (dialog != null)
                    dialog.dismiss();

            }});
        Button btnCalcel = (Button) tip_layout.findViewById(R.id.btnCancel);
        btnCalcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownDialog();
                if (dialog != null)
                    dialog.dismiss();

            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        downDialog = builder.create();
        // The dialog ignores back and outside touches, so it closes only through its buttons or
        // the finish, mismatch and interrupt events.
        downDialog.setCanceledOnTouchOutside(false);
        downDialog.setCancelable(false);
        downDialog.show();
        android.view.WindowManager.LayoutParams lp = downDialog.getWindow()
                .getAttributes();
        // Width and height are both 4/5 of screen width, so on a 1080-pixel display the dialog is
        // 864 × 864 pixels.
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*4/5;
        downDialog.getWindow().setAttributes(lp);
    }

    private void dismissDownProgress(){
        // downDialog is set to null so showDownDialog knows to build a new dialog rather than
        // reshow this one.
        if(downDialog!=null) {
            downDialog.dismiss();
            downDialog = null;
        }
    }

    private void dismissDialog() {
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    /**
     * Any earlier mProgressDialog is dismissed first, so the field always refers to the dialog now
     * on screen, which the 0x204 event updates.
     */
    private void showWaitDialog(String msg) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getResources().getString(R.string.please_wait));
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    @SuppressWarnings("deprecation")
    private void showProgressDialog(String title,	DialogInterface.OnClickListener cancellistener) {
        dismissDialog();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(	DialogInterface.BUTTON_NEGATIVE,
                "Cancel", cancellistener);
        mProgressDialog.show();
    }

    private void showSortDialog() {
        // 自定义的dialog
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_operate_layout, null);
        ListView mListView = (ListView) layout.findViewById(R.id.listview);
        TextView title = (TextView) layout.findViewById(R.id.title);
        title.setText(getResources().getString(R.string.title_sort));
        // The direction values differ by key because the comparisons differ. For time and size, +1
        // puts smaller or earlier first. For names, CompareFileName puts smaller numbers first
        // with -1. Items 0 and 1 sort by name, 2 and 3 by size, and 4 and 5 by time.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    g_sortItem = 2;
                    g_sortAorD = -1;
                    sortData(mAmbaList);
                    RefreshUI();
                }else if (i == 1) {
                    g_sortItem = 2;
                    g_sortAorD = 1;
                    sortData(mAmbaList);
                    RefreshUI();
                }else if (i == 2) {
                    g_sortItem = 1;
                    g_sortAorD = 1;
                    sortData(mAmbaList);
                    RefreshUI();
                }else if (i == 3) {
                    g_sortItem = 1;
                    g_sortAorD = -1;
                    sortData(mAmbaList);
                    RefreshUI();
                }else if (i == 4) {
                    g_sortItem = 0;
                    g_sortAorD = 1;
                    sortData(mAmbaList);
                    RefreshUI();
                }else if (i == 5) {
                    g_sortItem = 0;
                    g_sortAorD = -1;
                    sortData(mAmbaList);
                    RefreshUI();
                }
                // The sort dialog shares the dialog field with the other popups, so it is the one
                // dismissed here after a choice.
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        mList.clear();
        String[] items = getResources().getStringArray(R.array.select_file_moremenu);
        if(items!=null) {
            for (int i = 0; i < items.length; i++) {
                ShowDialogBean bean = new ShowDialogBean();
                bean.setName(items[i]);
                mList.add(bean);
            }
            mListView.setAdapter(new ShowDialogSelectAdapter(mContext, mList));
        }
        // 设置自定义Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*4/5;
        dialog.getWindow().setAttributes(lp);
    }

    private void sortData(ArrayList<AmbaMediaInfoBean> myDataVector) {
        // Sorts mAmbaList in place. The adapter holds the same list, so RefreshUI shows the new
        // order without copying. An empty list is left alone.
        if(!myDataVector.isEmpty()){
            Collections.sort(myDataVector, new Comparator<AmbaMediaInfoBean>() {
                @Override
                public int compare(AmbaMediaInfoBean bean1, AmbaMediaInfoBean bean2) {
                    // Start times are parsed as yyyy-MM-dd HH:mm:ss. A null or unparsable value
                    // throws, is caught and falls through to return 0. Equal times fall back to
                    // the file-name number with the sign flipped, so ties follow the same
                    // direction.
                    if (g_sortItem == 0) {//create data
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date dt1 = sdf.parse("" + bean1.getStarttime());
                            Date dt2 = sdf.parse("" + bean2.getStarttime());
                            if (dt1.after(dt2)) {
                                return 1 * g_sortAorD;
                            } else if (dt1.before(dt2)) {
                                return -1 * g_sortAorD;
                            } else {
                                return CompareFileName(bean1, bean2, -1 * g_sortAorD);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (g_sortItem == 1) {//size
                        try {
                            // Sizes go through FileSizeUtil.replaceKB; equal sizes fall back to
                            // the name comparison with the sign flipped. A conversion failure also
                            // ends in return 0.
                            long size1 = FileSizeUtil.replaceKB(bean1.getFilesize());
                            long size2 = FileSizeUtil.replaceKB(bean2.getFilesize());

                            if (size1 > size2) {
                                return 1 * g_sortAorD;
                            } else if (size1 < size2) {
                                return -1 * g_sortAorD;
                            } else {
                                return CompareFileName(bean1, bean2, -1 * g_sortAorD);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (g_sortItem == 2) {//filename
                        return CompareFileName(bean1, bean2, g_sortAorD);
                    }
                    return 0;
                }
            });
        }

    }

    /**
     * Compares the five characters at indexes 17–21 of each name, read as a number after
     * underscores are removed. Example: a 25-character name with 2 underscores becomes 23
     * characters, and characters 18 to 22 are used. A name shorter than 22 characters after
     * stripping, or non-digits there, throws and compares as equal. With nAorD = -1 the
     * smaller number sorts first.
     */
    public int CompareFileName(AmbaMediaInfoBean mediaInfo1, AmbaMediaInfoBean mediaInfo2, int nAorD) {
        try {
            String file1 = mediaInfo1.getFilename().replaceAll("_", "");
            String file2 = mediaInfo2.getFilename().replaceAll("_", "");
            long num1 = Long.valueOf(file1.substring(17, 22));
            long num2 = Long.valueOf(file2.substring(17, 22));

            if (num1 < num2) {
                return 1 * nAorD;
            } else if (num1 > num2) {
                return -1 * nAorD;
            } else {
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void RefreshUI()
    {
        // Closes the loading dialog. A non-empty list is shown through the adapter, created once
        // here and later only given the list with setData, with check boxes following isInDelMode.
        // An empty list shows the no-data layout instead.
        if(loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        if(!mAmbaList.isEmpty()) {
            sd_file_list.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            if (mAmbaMediaDataAdapter == null) {
                mAmbaMediaDataAdapter = new AmbaMediaDataAdapter(AmbaSDFileActivity.this, mAmbaList, curLocalInFile);
                if (isInDelMode == 1) {
                    mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                } else {
                    mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                }

                sd_file_list.setAdapter(mAmbaMediaDataAdapter);
                sd_file_list.setTextFilterEnabled(true);
                sd_file_list.setClickable(true);
            } else {
                mAmbaMediaDataAdapter.setData(mAmbaList, curLocalInFile);
                if (isInDelMode == 1) {
                    mAmbaMediaDataAdapter.setIsShowSelectBox(true);
                } else {
                    mAmbaMediaDataAdapter.setIsShowSelectBox(false);
                }
                mAmbaMediaDataAdapter.notifyDataSetChanged();
            }
        }else{
            sd_file_list.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }
    /********
     * * 控制进度条****
     *******/
    private void setDownProgress(int nProgress, String fileName, long fileSize) {
        if(downProgress!=null)
            downProgress.setProgress(nProgress);
        if(down_name!=null)
            down_name.setText(fileName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. The activity finishes only when no download is running, so a
        // running transfer is never left without its screen by this key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(nIsDownloadRunning!=1) {
                if(canFinishBack)
                    finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*********************************************
     *---------------提示是否停止下载------------
     ********************************************/
    private void createDownTip() {
        // Builds the stop-download prompt with the chosen file name. Confirming cancels the
        // transfer by its recorded remote path and clears the running flag. Declining calls
        // showDownDialog, which rebuilds the progress dialog because downDialog was set to null
        // just before.
        String fileName = null;
        if(!TextUtils.isEmpty(ambaMediaInfoBean.getFilename())){
            fileName = ambaMediaInfoBean.getFilename();
        }

        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView  tip_text = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip_text.setText(getResources().getString(R.string.deldowntitle)+"\n"+fileName);

        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e(TAG, "KeyBack stop down");
                if (mReceivedDvrDataService != null && !TextUtils.isEmpty(mGetFileName))
                    mReceivedDvrDataService.cancelGetFile(mGetFileName);
                nIsDownloadRunning=0;
                dismissDownProgress();
                if (dialog != null)
                    dialog.dismiss();

            }});
        Button btnCalcel = (Button) layout.findViewById(R.id.btnCancel);
        btnCalcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDownDialog();
                if (dialog != null)
                    dialog.dismiss();

            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*4/5;
        dialog.getWindow().setAttributes(lp);
    }

    /*********************************************
     *---------------从文件下载选项返回------------
     ********************************************/
    private void showDownDialog() {
        // Shows the existing progress dialog again if one exists. Otherwise it builds a new one at
        // zero progress.
        if(downDialog!=null){
            if (!downDialog.isShowing())
                downDialog.show();
        }else{
            createDownProgress(0);
        }
    }

    /********************删除AMBA文件***********************/
    private void delAmbaFileDialog() {
        // Asks before deleting the chosen entry on the device. The dialog text and the request
        // both take the name from ambaMediaInfoBean.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView  tip_text = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip_text.setText(getResources().getString(R.string.deltitle)+"\n"+ambaMediaInfoBean.getFilename());
        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.e(TAG, "delete ");
                if (ambaMediaInfoBean != null) {
                    if(mReceivedDvrDataService != null) {
                        // The remote folder follows the current tab. The result arrives later as a
                        // delete event, which reloads the listing.
                        if (curLocalInFile == IntenetUrl.PHOTO_FILE) {
                            mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_PHOTO + ambaMediaInfoBean.getFilename());
                        } else if (curLocalInFile == IntenetUrl.GUARD_FILE) {
                            mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_GUARD + ambaMediaInfoBean.getFilename());
                        } else if (curLocalInFile == IntenetUrl.PLAYBACK_FILE) {
                            mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_VIDEO + ambaMediaInfoBean.getFilename());
                        }
                    }
                }

                if (dialog != null)
                    dialog.dismiss();
            }
        });
        Button btnCalcel = (Button) layout.findViewById(R.id.btnCancel);
        btnCalcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });

        // 设置自定义Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*3/5;
        dialog.getWindow().setAttributes(lp);
    }

    private void showDeleteLocalFileDialog() {
        // On confirmation, the local copy is deleted only if its length still equals the listed
        // size. The matching row's size text then loses all spaces and the downed string, so "S
        // D" becomes S with any spaces inside S removed too. ambaMediaInfoBean is cleared
        // afterwards.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView  tip_text = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip_text.setText(R.string.title_deletlocal);
        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                try {
                    String pathLocal = RootFilePath + sSubDir + "/"
                            + ambaMediaInfoBean.getFilename();
                    File file = new File(pathLocal);
                    if (file.exists() && file.length() == FileSizeUtil.replaceKB(ambaMediaInfoBean.getFilesize())) {
                        boolean del = file.delete();
                        if (del) {
                            if(mAmbaList!=null && mAmbaList.size()>0) {
                                for(int i=0;i<mAmbaList.size();i++){
                                    if(mAmbaList.get(i).getFilename().equals(ambaMediaInfoBean.getFilename())){
                                        String fileSize = mAmbaList.get(i).getFilesize();
                                        fileSize = fileSize.replaceAll(" ","").replace(AmbaSDFileActivity.this.getResources().getString(R.string.downed),"");
                                        mAmbaList.get(i).setFilesize(fileSize);
                                    }
                                }
                            }
                            AmbaSDFileActivity.this.RefreshUI();
                            ambaMediaInfoBean = null;
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        Button btnCalcel = (Button) layout.findViewById(R.id.btnCancel);
        btnCalcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();

            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*3/5;
        dialog.getWindow().setAttributes(lp);
    }

    private void deleteAllLocalFileDialog() {
        // Confirmation starts deleteFileAnsy, which removes the whole local download folder. No
        // size check is made first.
        View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView  tip_text = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
        tip_text.setText(R.string.title_deletealllocal);
        Button btnOK = (Button) layout.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();
                new deleteFileAnsy().execute();
            }
        });
        Button btnCalcel = (Button) layout.findViewById(R.id.btnCancel);
        btnCalcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null)
                    dialog.dismiss();

            }});

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(layout);
        dialog = builder.create();
        dialog.show();
        android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                .getAttributes();
        lp.width = dm.widthPixels*4/5;
        lp.height = dm.widthPixels*3/5;
        dialog.getWindow().setAttributes(lp);
    }

    private class deleteFileAnsy extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Replaces loadingDialog with a new dialog showing the deleting text, so onDestroy and
         * RefreshUI later dismiss this one.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(mContext, AmbaSDFileActivity.this.getResources().getString(R.string.tip_deleting));
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.show();
            LogUtils.e(TAG, "loadingDialog.show()");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Removes RootFilePath + sSubDir through FileUtil.deleteFile. Failures are only
            // logged, and true is returned in every case.
            try {
                FileUtil.deleteFile(RootFilePath + sSubDir);
            }catch(Exception e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bAdd) {
            super.onPostExecute(bAdd);
            if(loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            // After the folder is removed, the folders are created again and the downed marker is
            // stripped from every entry, since no local copy is left. RefreshUI then redraws the
            // list.
            prepareSdPath();
            if(mAmbaList!=null && mAmbaList.size()>0) {
                for (int i = 0; i < mAmbaList.size(); i++) {

                    String fileSize = mAmbaList.get(i).getFilesize();
                        fileSize = fileSize.replaceAll(" ", "").replace(AmbaSDFileActivity.this.getResources().getString(R.string.downed), "");
                    mAmbaList.get(i).setFilesize(fileSize);

                }
            }
            AmbaSDFileActivity.this.RefreshUI();
        }

    }

    private void prepareSdPath() {
        String sPathRoot = Environment.getExternalStorageDirectory() + "/DCIM/";
        // The sub-folder name comes from R.string.downpath, unlike the download paths, which use
        // R.string.subdir. Folders are created only when external storage is mounted.
        String sWB = getResources().getString(R.string.downpath);
        try {
            if (android.os.Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {

                File sPathVid = new File(sPathRoot);
                if(!sPathVid.exists()) {
                    sPathVid.mkdirs();
                }

                sPathVid = new File(sPathRoot+sWB);
                LogUtils.e(TAG, "sPathVid.exists()=="+sPathVid.exists());
                if(!sPathVid.exists()) {
                    sPathVid.mkdirs();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refills mBatchDelAmbaList with the selected entries and shows their count in the prompt.
     * With nothing selected, no dialog appears.
     */
    private void delAmbaBatchFileDialog(){
        int count=0;
        mBatchDelAmbaList.clear();
        if(mAmbaList!=null && mAmbaList.size()>0){
            for(int i = 0;i<mAmbaList.size();i++){
                if(mAmbaList.get(i).getIsSel()){
                   count++;
                   mBatchDelAmbaList.add(mAmbaList.get(i));
                }
            }
        }
        if(count>0){
            View layout = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
            TextView  tip_text = (TextView)layout.findViewById(R.id.show_dialog_alert_text);
            tip_text.setText(getResources().getString(R.string.delalltitle1)+count + getResources().getString(R.string.delalltitle2));
            Button btnOK = (Button) layout.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the stop flag from any earlier batch so both loops run.
                    g_interruptDown = 0;
                    // Set before the wait starts, so it cannot see 0 before the thread runs.
                    isDeleting = 1;
                    // The waiter runs in the background and closes the cancelable progress dialog
                    // once WaitDeleteCompleted returns. Its onCancelled sets the stop flag, which
                    // both loops check.
                    new AsyncTask<Object, Object, Boolean>() {
                        @Override
                        protected void onPreExecute() {
                            mPD = new ProgressDialog(mContext);
                            mPD.setCancelable(true);
                            mPD.setMessage(getString(R.string.tip_deleting));
                            mPD.show();
                        }
                        @Override
                        protected Boolean doInBackground(Object... params) {
                            WaitDeleteCompleted();
                            return true;
                        }
                        @Override
                        protected void onPostExecute(Boolean result) {
                            if (result)
                                mPD.cancel();
                        }
                        @Override
                        protected void onCancelled() {
                            g_interruptDown = 1;
                        }
                    }.execute();
                    // The sending thread starts after the waiter, and both run concurrently. The
                    // confirmation dialog is closed last.
                    new DeleteFileThread().start();
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            Button btnCalcel = (Button) layout.findViewById(R.id.btnCancel);
            btnCalcel.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    mBatchDelAmbaList.clear();
                    if (dialog != null)
                        dialog.dismiss();
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,R.style.show_dialog);
            builder.setCancelable(true);
            builder.setView(layout);
            dialog = builder.create();
            dialog.show();
            android.view.WindowManager.LayoutParams lp = dialog.getWindow()
                    .getAttributes();
            lp.width = dm.widthPixels*4/5;
            lp.height = dm.widthPixels*3/5;
            dialog.getWindow().setAttributes(lp);

        }
    }

    private void WaitDeleteCompleted() {
        try {
            // Checks once a second, so the progress dialog closes up to 1000 ms after isDeleting
            // returns to 0 or the stop flag is set.
            while (isDeleting != 0 && g_interruptDown != 1) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void showAlertDialog(String title, String msg) {
    }

    public class DeleteFileThread extends Thread {
        @Override
        public void run() {
            isDeleting = 1;
            // Ends when the queue is empty or the stop flag is 1. The last entry is taken as soon
            // as the previous reply clears ambaDelMediaInfoBean, so the loop ends right after the
            // final request is sent, without waiting for its reply.
            while (g_interruptDown != 1) {
                if(mBatchDelAmbaList.size() <= 0){
                    break;
                }else {
                    try {
                        if(ambaDelMediaInfoBean != null){
                            Thread.sleep(50);
                        } else {
                            // Only one remote delete is in flight at a time. The next entry is
                            // taken only after the delete success handler has cleared
                            // ambaDelMediaInfoBean. Until then the loop sleeps 50 ms and checks
                            // again, and it keeps doing so until g_interruptDown becomes 1.
                            ambaDelMediaInfoBean = mBatchDelAmbaList.remove(0);
                            if(ambaDelMediaInfoBean != null) {
                                if (mReceivedDvrDataService != null) {
                                    if (curLocalInFile == IntenetUrl.PHOTO_FILE) {
                                        mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_PHOTO + ambaDelMediaInfoBean.getFilename());
                                    } else if (curLocalInFile == IntenetUrl.GUARD_FILE) {
                                        mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_GUARD + ambaDelMediaInfoBean.getFilename());
                                    } else if (curLocalInFile == IntenetUrl.PLAYBACK_FILE) {
                                        mReceivedDvrDataService.deleteAmbaSDFile(IntenetUrl.DOWNPATH_VIDEO + ambaDelMediaInfoBean.getFilename());
                                    }
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Clearing isDeleting lets WaitDeleteCompleted return, and the waiter then closes the
            // progress dialog.
            isDeleting = 0;
        }
    }
}
