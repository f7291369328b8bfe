package com.eltavo.stkcamviewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.eltavo.StkCamSDK.AVAPIs;
import com.eltavo.StkCamSDK.AVIOCTRLDEFs;
import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.adapter.SdFileListAdapter;
import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.dao.ShowDialogBean;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.utils.SingleMediaScanner;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.pelvevio.xiamen.dvr.VideoActivity;

public class ListFileActivity extends BaseActivity {


    private static String TAG = ListFileActivity.class.getName();
    /**
     * REQUEST_CODE_PERMISSION_SD tags the storage request made in requestP; REQUEST_CODE_SETTING
     * is handed to the settings dialog shown when that permission is denied for good, and
     * onActivityResult takes no action on the answer.
     */
    private static final int REQUEST_CODE_PERMISSION_SD = 100;
    private static final int REQUEST_CODE_SETTING = 300;

    /**
     * Filled once in onCreate and read by the AlertDialog builders here, which size their windows
     * as fractions of the screen width; it is also passed to the permission settings dialog.
     */
    private DisplayMetrics dm;
    private Context mContext;
    private SdFileListAdapter mSdFileListAdapter;
    /**
     * Rows waiting to be deleted on the camera. showDeleteSelectRemoteFileDialog appends the same
     * map objects that sit in the tab list, and DeleteFileThread takes them off the front one at a
     * time. Being static, it is shared by every instance of this activity.
     */
    private static ArrayList<HashMap<String, Object>> ActionItemQueue = new ArrayList<>();
    /**
     * Spinner shown from onCreate until the first list is drawn or loading fails; deleteFileAnsy
     * replaces it with its own spinner while local files are removed.
     */
    private LoadingDialog loadingDialog;
    /**
     * Shown by the batch-delete task while WaitDeleteCompleted waits, and cancelled when that task
     * finishes.
     */
    public ProgressDialog mPD;
    /**
     * Null whenever no reply poller runs; startCmdThread creates one only when this is null, and
     * stopCmdThread sets it back to null after the join, because a Java Thread can be started only
     * once.
     */
    private CmdThread cthread = null;
    /**
     * Receive buffer that CmdThread reuses for every avRecvIOCtrl call, so each reply is copied
     * into its own array before it is posted.
     */
    byte[] cmdBuffer = new byte[1024];
    private DonutProgress downProgress;
    private TextView down_name;
    private Button down_btn_ok;
    private RadioButton photo_file, playback_file, guard_file;
    private RadioGroup fileRadioGroup;
    private RelativeLayout rl_filemenu;
    private LinearLayout btnBack;
    private Button btnFileCancel;
    private Button btnFileDelete;
    private Button btnFileSelAll;
    private TextView lbTitle;

    /**
     * Row whose delete, protect or unprotect command is waiting for the camera's reply. While it
     * is non-null DeleteFileThread sends nothing new; MyHandler clears it when a reply with result
     * 0 or 1 arrives, and the single-delete dialog clears it when cancelled.
     */
    HashMap<String, Object> curActionItem = null;
    /**
     * Taken from the WifiRouter extra when the starting intent carries extras; Bundle.getInt gives
     * 0 when that key is absent.
     */
    public int mWifiRouter = 0;
    private Intent intent;
    private Bundle bundle;
    /**
     * Both are set in onCreate; local copies are looked up at RootFilePath + sSubDir + "/" +
     * title, and isInDownDir checks paths against RootFilePath + sSubDir.
     */
    private static String RootFilePath = "";
    private static String sSubDir = "";
    /**
     * 1 from a successful avDownloadFile until MyHandler sees the download finish or fail; while
     * it is 1, sorting is refused, row taps reopen the progress dialog and the back key asks
     * before stopping.
     */
    private static int  nIsDownloadRunning = 0;
    /**
     * Name taken from the most recent progress message, used in the toast shown when the user
     * interrupts a download.
     */
    private static String  FilePathDowning = "";
    /**
     * Time and byte position at the previous progress message; both are reset when a download
     * starts and moved forward by each progress update handled while g_interruptDown is 0.
     */
    public static long lDownBpsTimeTicks = 0;
    public static long lDownBpsCurrentIndex = 0;

    /**
     * 1 while the list shows selection boxes; a long press sets it and the cancel button clears
     * it. Static, so onDestroy resets it along with the select-all toggles.
     */
    private static int isInDelMode = 0;
    /**
     * One toggle per tab, flipped by each press of select-all: 0 means the next press selects, 1
     * means it clears.
     */
    private static int isSelPhotoAll = 0;
    private static int isSelPlaybackAll = 0;
    private static int isSelGuardAll = 0;
    /**
     * 1 while DeleteFileThread runs its loop; WaitDeleteCompleted polls it to know when a batch is
     * over.
     */
    private static int isDeleting = 0;
    /**
     * Adapter id of the last tapped row, used as an index into the current tab's list by the tap
     * handler, the operation menu and the local delete; -1 until a row is tapped.
     */
    private static long click_Id = -1;
    private ListView sd_file_list;
    private LinearLayout noDataLayout;
    private ImageView no_data_image;

    /**
     * Every row from the last file list, in sorted order after SortAllUI; classifyData splits it
     * into the three tab lists below, which then hold the same map objects.
     */
    private ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();

    private ArrayList<HashMap<String, Object>> photo_file_list = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> guard_file_list = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> playback_file_list = new ArrayList<>();

    /**
     * Row picked for deleting its downloaded copy; set by the delsd menu choice and cleared after
     * a successful local delete.
     */
    private HashMap<String, Object> curDeleteItem = null;
    public int g_sortItem = 0; // 0: sort by date-time, 1: sort by file size, 2: sort by file name
    public int g_sortAorD = -1; // sort direction, 1 or -1

    /**
     * File entries handed over by the SDK with AV_MSG_FILELIST_READY; LoadFileList turns each one
     * into a row map.
     */
    private ArrayList<AVIOCTRLDEFs.SFileInfo> m_list = null;
    /**
     * Beans behind the menu dialogs' list; cleared and refilled each time showSortFileDialog or
     * showSdListClickDialog opens.
     */
    private List<ShowDialogBean> mList = new ArrayList<>();

    // 0: photo files, 1: guard files, 2: playback files
    private int curLocalInFile = 2;
    // The tab the running download was started from, which may no longer be the one shown.
    private int downLocalInFile = 2;

    /**
     * The back button and the back key finish the activity only while this is true.
     */
    private boolean canFinishBack = true;
    /**
     * Posted by LoadFileList once listItem is built; MyHandler answers it by starting
     * loadDataTask.
     */
    private static final int MSG_FILELISTOK = 15;


    /**
     * True while a PlaybackActivity opened from the menu is in front, so screen and home events do
     * not close this list; onResume sets it back to false.
     */
    private boolean isInPlaybackActivity = false;

    private static final int HEADER_MAX_LENGTH = 4;
    /**
     * Set to 1 to stop DeleteFileThread's loop, WaitDeleteCompleted's wait and the handling of
     * download progress and error messages; set to 0 when a delete batch or a download starts.
     * onDestroy sets it to 1.
     */
    public static int g_interruptDown = 0;
    /**
     * Becomes 1 once LoadFileList meets an entry flagged as having a long file name.
     */
    private static int isFWSupportLongFilename = 0;

    /**
     * Shared by the short-lived dialogs: each new one overwrites it, so a dismiss through this
     * field closes the latest one. The download progress dialog is kept apart in downDialog so tip
     * dialogs do not replace it.
     */
    private AlertDialog dialog;
    private AlertDialog downDialog;
    /**
     * File picked by the share menu choice; it is set only when a complete JPG, AVI or MOV copy
     * exists locally.
     */
    public File fToBeShare;

    private int progressCount=0;

    /**
     * Created together with this activity, on the main thread, and bound to the SDK in onCreate,
     * so SDK events and CmdThread replies are all handled on the main thread.
     */
    private MyHandler myHandler = new MyHandler(this);
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Metrics are read first because the permission dialogs started by requestP and every
        // later AlertDialog size themselves from dm.
        dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        requestP();//动态申请sd卡权限


        LogUtils.e(TAG, "onCreate");
        // Keeps the display from timing out while the list is open; a screen-off broadcast would
        // otherwise close this activity through screenStatusReceiver.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Local copies live under RootFilePath + sSubDir, where the subfolder name comes from a
        // string resource.
        RootFilePath = Environment.getExternalStorageDirectory() + "/DCIM/";
        LogUtils.e(TAG, "RootFilePath==" + RootFilePath);
        sSubDir = getResources().getString(R.string.subdir);

        this.setContentView(R.layout.activity_list_file);
        mContext = this;
        // The spinner stays up until RefreshUI, setListData or a failure in LoadFileList dismisses
        // it; a touch outside also closes it.
        loadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.load_data));
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.show();
        sd_file_list = (ListView) findViewById(R.id.sd_file_list);
        fileRadioGroup = (RadioGroup) findViewById(R.id.fileRadioGroup);
        photo_file = (RadioButton) findViewById(R.id.photo_file);
        guard_file = (RadioButton) findViewById(R.id.guard_file);
        playback_file = (RadioButton) findViewById(R.id.playback_file);
        noDataLayout = (LinearLayout) findViewById(R.id.no_data);
        // The no-data view starts hidden and is shown only when the tab on screen turns out empty
        // or there is no SDK session.
        noDataLayout.setVisibility(View.GONE);

        no_data_image = (ImageView) findViewById(R.id.no_data_image);
        // Decoded through ReadBitMap at two bytes per pixel.
        showImageDrawable(R.drawable.no_data, no_data_image);


        // A tab switch only changes curLocalInFile and redraws; RefreshUI points the shared
        // adapter at the new tab's list.
        fileRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                if (checkId == R.id.photo_file) {
                    curLocalInFile = 0;
                    RefreshUI(photo_file_list.size());
                } else if (checkId == R.id.guard_file) {
                    curLocalInFile = 1;
                    RefreshUI(guard_file_list.size());
                } else if (checkId == R.id.playback_file) {
                    curLocalInFile = 2;
                    RefreshUI(playback_file_list.size());
                }
            }
        });


        rl_filemenu = (RelativeLayout) findViewById(R.id.rlfilemenu);
        btnFileCancel = (Button) findViewById(R.id.btnCancel);
        btnFileSelAll = (Button) findViewById(R.id.btnSelAll);
        btnFileDelete = (Button) findViewById(R.id.btnDelSel);
        btnFileSort = (RelativeLayout) findViewById(R.id.btnSort);
        btnBack = (LinearLayout) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Ends the SDK list request, any download and the file session before leaving.
                if (canFinishBack) {
                    stopFileList();
                    finish();
                }
            }
        });

        btnFileSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sorting is refused while a download runs; the user only gets a toast.
                if (nIsDownloadRunning == 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.downing), Toast.LENGTH_SHORT).show();
                } else {
                    showSortFileDialog();
                }
            }
        });

        btnFileDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Queues the selected rows of the tab on screen and asks for confirmation.
                showDeleteSelectRemoteFileDialog();
            }
        });

        btnFileCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each row of the tab on screen is replaced by a copy with ItemSel false;
                // replacing the map instead of editing it leaves other holders of the old map,
                // such as listItem or ActionItemQueue, unchanged. A curLocalInFile outside 0..2
                // clears nothing.
                if (curLocalInFile == 0) {
                    for (int i = 0; i < photo_file_list.size(); i++) {
                        HashMap<String, Object> hs = photo_file_list.get(i);
                        HashMap<String, Object> hs_c = new HashMap<String, Object>();
                        hs_c.put("ItemImage", hs.get("ItemImage"));
                        hs_c.put("ItemTitle", hs.get("ItemTitle"));
                        hs_c.put("ItemText", hs.get("ItemText"));
                        hs_c.put("ItemSize", hs.get("ItemSize"));
                        hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                        hs_c.put("ItemExt", hs.get("ItemExt"));
                        hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                        hs_c.put("ItemSel", false);
                        photo_file_list.set(i, hs_c);
                    }
                } else if (curLocalInFile == 2) {
                    for (int i = 0; i < playback_file_list.size(); i++) {
                        HashMap<String, Object> hs = playback_file_list.get(i);
                        HashMap<String, Object> hs_c = new HashMap<String, Object>();
                        hs_c.put("ItemImage", hs.get("ItemImage"));
                        hs_c.put("ItemTitle", hs.get("ItemTitle"));
                        hs_c.put("ItemText", hs.get("ItemText"));
                        hs_c.put("ItemSize", hs.get("ItemSize"));
                        hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                        hs_c.put("ItemExt", hs.get("ItemExt"));
                        hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                        hs_c.put("ItemSel", false);
                        playback_file_list.set(i, hs_c);
                    }
                } else if (curLocalInFile == 1) {
                    for (int i = 0; i < guard_file_list.size(); i++) {
                        HashMap<String, Object> hs = guard_file_list.get(i);
                        HashMap<String, Object> hs_c = new HashMap<String, Object>();
                        hs_c.put("ItemImage", hs.get("ItemImage"));
                        hs_c.put("ItemTitle", hs.get("ItemTitle"));
                        hs_c.put("ItemText", hs.get("ItemText"));
                        hs_c.put("ItemSize", hs.get("ItemSize"));
                        hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                        hs_c.put("ItemExt", hs.get("ItemExt"));
                        hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                        hs_c.put("ItemSel", false);
                        guard_file_list.set(i, hs_c);
                    }
                }

                // Leaving delete mode makes RefreshUI hide the selection boxes.
                isInDelMode = 0;
                UpdateUI();
                rl_filemenu.setVisibility(View.GONE);

            }
        });

        btnFileSelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all acts only in delete mode. Example on the photo tab: with
                // isSelPhotoAll at 0 a press selects every row not flagged R and sets the toggle
                // to 1; the next press clears every row and sets it back to 0.
                if (isInDelMode == 1) {
                    if (curLocalInFile == 0) {
                        for (int i = 0; i < photo_file_list.size(); i++) {
                            HashMap<String, Object> hs = photo_file_list.get(i);
                            HashMap<String, Object> hs_c = new HashMap<String, Object>();
                            hs_c.put("ItemImage", hs.get("ItemImage"));
                            hs_c.put("ItemTitle", hs.get("ItemTitle"));
                            hs_c.put("ItemText", hs.get("ItemText"));
                            hs_c.put("ItemSize", hs.get("ItemSize"));
                            hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                            hs_c.put("ItemExt", hs.get("ItemExt"));
                            hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                            if (isSelPhotoAll == 1)//当前处于全选状态
                            {
                                hs_c.put("ItemSel", false);
                            } else //当前处于非全选状态下 需要区分是否包含保护文件（只读属性文件）
                            {
                                // LoadFileList gives every row an ItemKeyFlag, so this lookup
                                // finds a value.
                                if(hs.get("ItemKeyFlag").equals("R"))    //如果是保护文件则不对此项进行选中
                                {
                                    hs_c.put("ItemSel", false);
                                }
                                else    //如果不是保护文件则进行选中
                                {
                                    hs_c.put("ItemSel", true);
                                }
                            }
                            photo_file_list.set(i, hs_c);
                        }
                        // (x + 1) % 2 flips the toggle between 0 and 1.
                        isSelPhotoAll = (isSelPhotoAll + 1) % 2;
                    } else if (curLocalInFile == 2) {
                        for (int i = 0; i < playback_file_list.size(); i++) {
                            HashMap<String, Object> hs = playback_file_list.get(i);
                            HashMap<String, Object> hs_c = new HashMap<String, Object>();
                            hs_c.put("ItemImage", hs.get("ItemImage"));
                            hs_c.put("ItemTitle", hs.get("ItemTitle"));
                            hs_c.put("ItemText", hs.get("ItemText"));
                            hs_c.put("ItemSize", hs.get("ItemSize"));
                            hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                            hs_c.put("ItemExt", hs.get("ItemExt"));
                            hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                            if (isSelPlaybackAll == 1)
                            {
                                hs_c.put("ItemSel", false);
                            }  else //当前处于非全选状态下 需要区分是否包含保护文件（只读属性文件）
                            {
                                if(hs.get("ItemKeyFlag").equals("R"))    //如果是保护文件则不对此项进行选中
                                {
                                    hs_c.put("ItemSel", false);
                                }
                                else    //如果不是保护文件则进行选中
                                {
                                    hs_c.put("ItemSel", true);
                                }
                            }
                            playback_file_list.set(i, hs_c);
                        }
                        isSelPlaybackAll = (isSelPlaybackAll + 1) % 2;
                    } else if (curLocalInFile == 1) {
                        for (int i = 0; i < guard_file_list.size(); i++) {
                            HashMap<String, Object> hs = guard_file_list.get(i);
                            HashMap<String, Object> hs_c = new HashMap<String, Object>();
                            hs_c.put("ItemImage", hs.get("ItemImage"));
                            hs_c.put("ItemTitle", hs.get("ItemTitle"));
                            hs_c.put("ItemText", hs.get("ItemText"));
                            hs_c.put("ItemSize", hs.get("ItemSize"));
                            hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                            hs_c.put("ItemExt", hs.get("ItemExt"));
                            hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                            if (isSelGuardAll == 1)
                            {
                                hs_c.put("ItemSel", false);
                            } else //当前处于非全选状态下 需要区分是否包含保护文件（只读属性文件）
                            {
                                if(hs.get("ItemKeyFlag").equals("R"))    //如果是保护文件则不对此项进行选中
                                {
                                    hs_c.put("ItemSel", false);
                                }
                                else    //如果不是保护文件则进行选中
                                {
                                    hs_c.put("ItemSel", true);
                                }
                            }
                            guard_file_list.set(i, hs_c);
                        }
                        isSelGuardAll = (isSelGuardAll + 1) % 2;

                    }
                    UpdateUI();
                }
            }
        });

        lbTitle = (TextView) findViewById(R.id.listtitle);
        lbTitle.setText(R.string.title_file_activity);


        sd_file_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A long press enters delete mode only from normal mode and redraws the tab with
                // selection boxes.
                if (isInDelMode == 0) {
                    isInDelMode = 1;

                    if (curLocalInFile == 0) {
                        RefreshUI(photo_file_list.size());
                    } else if (curLocalInFile == 2) {
                        RefreshUI(playback_file_list.size());
                    } else if (curLocalInFile == 1) {
                        RefreshUI(guard_file_list.size());
                    }
                    rl_filemenu.setVisibility(View.VISIBLE);
                }
                // Returning true consumes the long press, so the item click listener does not also
                // run for it.
                return true;
            }
        });

        sd_file_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The id is kept for showSdListClickDialog and the delsd choice, which look the
                // row up again by it.
                click_Id = id;

                // In delete mode a tap toggles the row's selection; outside it the tap opens the
                // operation menu, or the progress dialog while a download runs.
                if (isInDelMode == 1) {
                    HashMap<String, Object> hs = new HashMap<String, Object>();
                    if (curLocalInFile == 0) {
                        hs = photo_file_list.get((int) click_Id);
                    } else if (curLocalInFile == 2) {
                        hs = playback_file_list.get((int) click_Id);
                    } else if (curLocalInFile == 1) {
                        hs = guard_file_list.get((int) click_Id);
                    }

                    HashMap<String, Object> hs_c = new HashMap<String, Object>();
                    // Appending "" turns a missing flag into the text "null" instead of throwing.
                    String currFlag = hs.get("ItemKeyFlag") + "";
                    if (currFlag.equals("R")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_readonlynodel), Toast.LENGTH_SHORT).show();
                    } else {
                        hs_c.put("ItemImage", hs.get("ItemImage"));
                        hs_c.put("ItemTitle", hs.get("ItemTitle"));
                        hs_c.put("ItemText", hs.get("ItemText"));
                        hs_c.put("ItemSize", hs.get("ItemSize"));
                        hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                        hs_c.put("ItemExt", hs.get("ItemExt"));
                        hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                        // The cast needs ItemSel to be set, which LoadFileList does for every row.
                        hs_c.put("ItemSel", !(boolean) hs.get("ItemSel"));

                        if (curLocalInFile == 0) {
                            photo_file_list.set((int) click_Id, hs_c);
                        } else if (curLocalInFile == 2) {
                            playback_file_list.set((int) click_Id, hs_c);
                        } else if (curLocalInFile == 1) {
                            guard_file_list.set((int) click_Id, hs_c);
                        }

                        UpdateUI();
                    }
                } else {
                    if (nIsDownloadRunning == 1) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downing), Toast.LENGTH_SHORT).show();
                        showDownDialog();
                    } else {
                        showSdListClickDialog();
                    }
                }
            }
        });


        sd_file_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        intent = this.getIntent();
        // Extras are optional; without them mWifiRouter keeps 0.
        if (intent.getExtras() != null) {
            bundle = intent.getExtras();
            mWifiRouter = bundle.getInt("WifiRouter");
        }

        // SDK calls are made only when getResLogin() returns 0. The handler is bound before the
        // list is requested, so the AV_MSG_FILELIST_READY reply has somewhere to go; without a
        // session the spinner is closed and the empty view shown at once.
        if (BaseApplication.getIntance().getResLogin() == 0)
        {
            int resStartClientFilelist = AVAPIs.avClientFileStart();
            LogUtils.e(TAG, "AVAPIs.avClientFileStart()==" + resStartClientFilelist);
            AVAPIs.avBindEvent(myHandler);
            AVAPIs.avGetFileList();
        }
        else
        {
            if(loadingDialog!=null&&loadingDialog.isShowing())
                loadingDialog.dismiss();
            sd_file_list.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }


        // Screen-off, home and recent-apps events close this list; the receiver is unregistered in
        // onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.registerReceiver(screenStatusReceiver,filter);
    }

    /**
     * Asks for external storage write access through AndPermission; when the system wants a
     * rationale, a dialog explains it, and the outcome reaches permissionListener.
     */
    private void requestP() {
        AndPermission.with(this)
                .requestCode(REQUEST_CODE_PERMISSION_SD)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(ListFileActivity.this, rationale).show();
                    }
                })
                .start();
    }

    /**
     * A grant needs no action. On a denial where the user chose never to be asked again, a dialog
     * leading to the app settings is shown, tagged REQUEST_CODE_SETTING.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            if (AndPermission.hasAlwaysDeniedPermission(ListFileActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(ListFileActivity.this, REQUEST_CODE_SETTING,dm).show();
            }
        }
    };


    public void showImageDrawable(Integer images, ImageView iv) {

        iv.setImageBitmap(ReadBitMap(mContext, images));
    }

    /**
     * RGB_565 stores two bytes per pixel instead of the four of ARGB_8888, halving memory but
     * dropping transparency. inPurgeable and inInputShareable only take effect on Android versions
     * before Lollipop, where they let the system reclaim the pixel memory.
     */
    public Bitmap ReadBitMap(Context context, int resId) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        InputStream is = context.getResources().openRawResource(resId);
        return BitmapFactory.decodeStream(is, null, opt);
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a title such as "../x" resolves outside
     * the folder and gives false. Appending the separator keeps a sibling folder with the same
     * prefix out: with base ".../DCIM/Cam", the path ".../DCIM/Cam2/a.MOV" does not match, and the
     * base folder itself does not count as inside. An IOException also gives false.
     */
    private static boolean isInDownDir(File file) {
        try {
            String base = new File(RootFilePath + sSubDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps the first 12 characters of names at least 16 characters long: "ABCDEFGHIJKLMNOP" gives
     * "ABCDEFGHIJKL". Shorter or empty names give "".
     */
    public String getDownFileRealName(File sfile) {
        String fileRealName;
        if (!TextUtils.isEmpty(sfile.getName()) && sfile.getName().length() >= 16) {
            fileRealName = sfile.getName().substring(0, 12);
        } else {
            fileRealName = "";
        }
        return fileRealName;
    }

    /**
     * Returns the index of the first row in the running download's tab whose title equals stitle.
     * Returns -1 when there is none, or when downLocalInFile is outside 0..2.
     */
    public int findItemByFileName(String stitle) {

        int idxMap = -1;

        if (downLocalInFile == 0) {
            for (int i = 0; i < photo_file_list.size(); i++) {
                if (photo_file_list.get(i).get("ItemTitle").toString().equals(stitle)) {
                    idxMap = i;
                    break;
                }
            }
        } else if (downLocalInFile == 2) {
            for (int i = 0; i < playback_file_list.size(); i++) {
                if (playback_file_list.get(i).get("ItemTitle").toString().equals(stitle)) {
                    idxMap = i;
                    break;
                }
            }
        } else if (downLocalInFile == 1) {
            for (int i = 0; i < guard_file_list.size(); i++) {
                if (guard_file_list.get(i).get("ItemTitle").toString().equals(stitle)) {
                    idxMap = i;
                    break;
                }
            }
        }
        return idxMap;
    }


    /**
     * Splits listItem into the three tab lists, keeping listItem's order. When listItem is empty
     * the tab lists are left as they were.
     */
    private void classifyData() {
        if (!listItem.isEmpty())     //将数据按预览、守车及回放分类
        {
            photo_file_list.clear();
            guard_file_list.clear();
            playback_file_list.clear();

            for (int i = 0; i < listItem.size(); i++) {
                String ext = (String) listItem.get(i).get("ItemExt");

                // JPG is tested first, so a protected photo still lands in the photo tab. Example:
                // a MOV row flagged E goes to the guard tab, a MOV row flagged RW to the playback
                // tab.
                if (ext.equals("JPG"))    //预览文件
                {
                    photo_file_list.add(listItem.get(i));
                } else if (listItem.get(i).get("ItemKeyFlag").equals("R") || listItem.get(i).get("ItemKeyFlag").equals("E")) //紧急录影
                {
                    guard_file_list.add(listItem.get(i));
                } else {
                    //其他归入回放文件
                    playback_file_list.add(listItem.get(i));
                }

            }
            LogUtils.e(TAG + "_size", "photo_file_list==" + photo_file_list.size());
            LogUtils.e(TAG + "_size", "guard_file_list==" + guard_file_list.size());
            LogUtils.e(TAG + "_size", "playback_file_list==" + playback_file_list.size());
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        LogUtils.e(TAG, "---RESUME---");
        // The reply poller runs only while the activity is in the foreground and an SDK session
        // exists.
        if (BaseApplication.getIntance().getResLogin() == 0)
        {
            startCmdThread();
        }
        // Coming back from PlaybackActivity lets screenStatusReceiver close the list again.
        isInPlaybackActivity = false;


    }

    @Override
    public synchronized void onPause() {
        super.onPause();

        LogUtils.e(TAG, "Pause111==" + System.currentTimeMillis());

        if (BaseApplication.getIntance().getResLogin() == 0)
        {
            // stopCmdThread joins the poller, so this call can hold the main thread for one
            // receive timeout of 1000 ms plus the 200 ms pause, about 1.2 s.
            stopCmdThread();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.e(TAG, "-------- Destroy---------1111==" + System.currentTimeMillis());

        // These flags are static and outlive the instance, so they are reset here; g_interruptDown
        // = 1 also ends DeleteFileThread and WaitDeleteCompleted.
        nIsDownloadRunning = 0;
        g_interruptDown = 1;

        isInDelMode = 0;
        isSelGuardAll = 0;
        isSelPhotoAll = 0;
        isSelPlaybackAll = 0;

        if(loadingDialog!=null&&loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        // Stops the SDK listing, any download and the file session, in that order.
        if(BaseApplication.getIntance().getResLogin()==0)
        {
            AVAPIs.avStopGetFileList();
            AVAPIs.avStopDownloadFile();

            AVAPIs.avClientFileStop();
        }


        // Drops SDK events and replies still queued for this handler, since the activity is going
        // away.
        myHandler.removeCallbacksAndMessages(null);

        if (!listItem.isEmpty())
            listItem.clear();
        if (!photo_file_list.isEmpty())
            photo_file_list.clear();
        if (!playback_file_list.isEmpty())
            playback_file_list.clear();
        if (!guard_file_list.isEmpty())
            guard_file_list.clear();

        // Result code 2 reaches the caller if it started this activity for a result.
        setResult(2);

        //自定义退出广播
        unregisterReceiver(screenStatusReceiver);
        // Tells other components that the file list has closed.
        Intent intent = new Intent();
        intent.setAction("out.of.file.list");
        sendBroadcast(intent);
    }

    /**
     * Stops the list request, any download, then the file session; nothing is called without an
     * SDK session.
     */
    private void stopFileList() {
        if (BaseApplication.getIntance().getResLogin() == 0)
        {
            AVAPIs.avStopGetFileList();
            AVAPIs.avStopDownloadFile();
            AVAPIs.avClientFileStop();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a download asks whether to interrupt it; otherwise it stops the SDK session
        // and finishes. Returning true in both cases keeps the default handling from finishing the
        // activity on its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (nIsDownloadRunning == 1) {
                createDownTip();
            } else {
                if (canFinishBack) {
                    stopFileList();
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * Starts the reply poller unless one already runs, so repeated onResume calls leave one
     * thread.
     */
    public void startCmdThread() {
        if (cthread == null) {
            cthread = new CmdThread();
            cthread.setPriority(Thread.NORM_PRIORITY);
            cthread.start();
        }
    }

    /**
     * The flag ends the loop after the current receive returns; join is retried when interrupted,
     * so the method returns only after the thread has ended.
     */
    public void stopCmdThread() {
        if (cthread != null) {
            cthread.stopThread();
            boolean retry = true;
            while (retry) {
                try {
                    cthread.join();
                    retry = false;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            cthread = null;
        }
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }


    /**
     * Confirms deleting curActionItem on the camera; the caller sets curActionItem first. The
     * reply comes back through CmdThread as MSG_CMD_RESP, where MyHandler removes the row and
     * clears curActionItem.
     */
    private void showDeleteRemoreFileDialog() {
        String ttitle;
        View remoreFileItem = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView dialog_message = (TextView) remoreFileItem.findViewById(R.id.show_dialog_alert_text);
        // The message names the file only when a row is set and its title is not empty.
        if (curActionItem != null && !TextUtils.isEmpty(curActionItem.get("ItemTitle").toString())) {
            ttitle = getResources().getString(R.string.deltitle) + "\n" + curActionItem.get("ItemTitle").toString();
            LogUtils.e(TAG, "----------------------ttitle==========" + ttitle);
            dialog_message.setText(ttitle);
        }
        Button btnOK = (Button) remoreFileItem.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The confirm dialog closes before the command goes out.
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (curActionItem != null) {
                    String stitleFormal = curActionItem.get("ItemTitle").toString();

                    // For rows flagged R or RW the title is sent without its ninth character:
                    // "ABCD0001.MOV" becomes "ABCD0001MOV". Other rows send their full title.
                    if (curActionItem.get("ItemKeyFlag").equals("R") || curActionItem.get("ItemKeyFlag").equals("RW")) {
                        String stitleShort = stitleFormal.substring(0, 8) + stitleFormal.substring(9, 12);
                        LogUtils.e(TAG, "sPara111111111111111111111==========" + stitleShort);
                        byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(stitleShort, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
                        if (BaseApplication.getIntance().getResLogin() == 0)
                        {
                            AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                        }
                    } else {
                        LogUtils.e(TAG, "sPara22222222222222222222222222222==========" + stitleFormal);
                        byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(stitleFormal, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
                        if (BaseApplication.getIntance().getResLogin() == 0)
                        {
                            int res = AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                            LogUtils.e(TAG, "sPara22222222222222222222222222222==========mm==" + res);
                        }
                    }
                }

            }
        });

        Button btnCancel = (Button) remoreFileItem.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Nothing was sent, so no reply clears curActionItem; left set, it would hold up
                // DeleteFileThread's next batch for good.
                curActionItem = null;
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        // Back or a touch outside clears curActionItem as Cancel does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                curActionItem = null;
            }
        });
        builder.setView(remoreFileItem);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Width 4/5 and height 3/5 of the screen width: on a 1080-pixel-wide screen the dialog is
        // 864 by 648 pixels.
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 3 / 5; // 高度
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Confirms deleting the downloaded copy of curDeleteItem, the row set by the delsd choice.
     */
    private void showDeleteSelectLocal() {
        String ttitle;
        View deleteLocalItem = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView dialog_message = (TextView) deleteLocalItem.findViewById(R.id.show_dialog_alert_text);
        dialog_message.setText(R.string.title_deletlocal);

        Button btnOK = (Button) deleteLocalItem.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                }


                // The file is removed only when it resolves inside the download folder, exists and
                // has the byte length the camera reported, so only a full copy is deleted here.
                String sPathVid =  RootFilePath + sSubDir + "/" + curDeleteItem.get("ItemTitle");
                File filevid = new File(sPathVid);

                if (isInDownDir(filevid) && filevid.exists()) {
                    long localsize = filevid.length();
                    String remotesize = curDeleteItem.get("ItemIntSize") + "";
                    if (localsize == Long.parseLong(remotesize)) {
                        // On success the row is rebuilt with a plain size label and without an
                        // ItemDowned entry, matching a file that is no longer on the device, and
                        // written back at click_Id in the tab on screen.
                        if (filevid.delete()) {
                            HashMap<String, Object> hs = curDeleteItem;
                            HashMap<String, Object> hs_c = new HashMap<String, Object>();
                            hs_c.put("ItemImage", hs.get("ItemImage"));
                            hs_c.put("ItemTitle", hs.get("ItemTitle"));
                            hs_c.put("ItemText", hs.get("ItemText"));
                            String ItemSize = "";
                            long exsize = Long.parseLong(curDeleteItem.get("ItemIntSize") + "");
                            // Example: 1,610,612,736 bytes divide to 1536 MB, then 1.5 GB, shown
                            // as "1.5GB"; 5,242,880 bytes give 5120 KB, then "5.0MB". Values are
                            // rounded to two decimals. Exactly 1,048,576 bytes take the KB branch
                            // as "1024.0KB", and sizes under 1024 bytes get an empty label.
                            if (exsize > 1024 * 1024 * 1024) {
                                float fsize = ((int) (exsize / (1024 * 1024))) / 1024.0f;
                                fsize = Math.round(fsize * 100) / 100f;
                                ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "GB";
                            } else if (exsize > 1024 * 1024) {
                                float fsize = ((int) (exsize / 1024)) / 1024.0f;
                                fsize = Math.round(fsize * 100) / 100f;
                                ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "MB";
                            } else if (exsize > 1024) {
                                float fsize = (exsize) / 1024.0f;
                                fsize = Math.round(fsize * 100) / 100f;
                                ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "KB";
                            } else if (exsize == 1024) {
                                ItemSize = getResources().getString(R.string.file_list_item_size) + "1KB";
                            }

                            hs_c.put("ItemSize", ItemSize);

                            hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                            hs_c.put("ItemExt", hs.get("ItemExt"));
                            hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                            hs_c.put("ItemSel", hs.get("ItemSel"));

                            if (curLocalInFile == 0) {
                                photo_file_list.set((int) click_Id, hs_c);
                            } else if (curLocalInFile == 2) {
                                playback_file_list.set((int) click_Id, hs_c);
                            } else if (curLocalInFile == 1) {
                                guard_file_list.set((int) click_Id, hs_c);
                            }

                            UpdateUI();
                            // curDeleteItem stays set when any check or the delete fails.
                            curDeleteItem = null;
                        }
                    }
                }

            }
        });

        Button btnCancel = (Button) deleteLocalItem.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                }


            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(deleteLocalItem);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 3 / 5; // 高度
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Confirms removing the whole download folder; the work runs in deleteFileAnsy off the main
     * thread.
     */
    private void showDeleteAllLocal() {
        View deleteAllLocalItem = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView dialog_message = (TextView) deleteAllLocalItem.findViewById(R.id.show_dialog_alert_text);
        dialog_message.setText(R.string.title_deletealllocal);

        Button btnOK = (Button) deleteAllLocalItem.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                }

                new deleteFileAnsy().execute( new Void[0]);
            }
        });

        Button btnCancel = (Button) deleteAllLocalItem.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dialog != null) {
                    dialog.dismiss();
                }


            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(deleteAllLocalItem);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 3 / 5; // 高度
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Polls once a second until DeleteFileThread clears isDeleting or g_interruptDown becomes 1.
     * It sleeps, so it must run off the main thread, as the batch-delete task does; an interrupt
     * ends the wait early.
     */
    private void WaitDeleteCompleted() {
        try {
            while (isDeleting != 0 && g_interruptDown != 1) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }


    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Reads the two bytes at offset as a big-endian unsigned 16-bit value. The & 0xFF masks stop
     * sign extension: bytes 0x01 and 0x2C give 256 + 44 = 300, and a byte 0x80, which Java holds
     * as -128, counts as 128. Results range from 0 to 65535.
     */
    private int parseContentLength(byte[] header, int offset)
            throws IOException, NumberFormatException {
        int Length = ((header[offset] & 0xFF) << 8) | ((header[1 + offset] & 0xFF) << 0);
        return Length;
    }



    /**
     * Runs on the main thread from MyHandler. It rebuilds listItem from m_list and then posts
     * MSG_FILELISTOK, which starts the background sort and split. Any exception, for example a
     * file name shorter than three characters or a null m_list, skips the post and only closes the
     * spinner.
     */
    private void LoadFileList() {
        try {
            listItem.clear();

            if (m_list != null && m_list.size() > 0) {
                for (int i = 0; i < m_list.size(); i++) {
                    HashMap<String, Object> item = new HashMap<String, Object>();

                    item.put("ItemTitle", m_list.get(i).sFileName);
                    String ItemDowned = "";
                    String sPathTemp =  RootFilePath + sSubDir + "/" + m_list.get(i).sFileName;

                    File localfile = new File(sPathTemp);
                    // A row counts as downloaded when a local file of exactly the camera's length
                    // exists; a partial copy does not.
                    if (localfile.exists() && m_list.get(i).nFileLength == localfile.length()) {
                        ItemDowned = " ---- " + getResources().getString(R.string.downed);
                        item.put("ItemDowned", getResources().getString(R.string.downed));
                    } else {
                        item.put("ItemDowned", "");
                    }

                    String ItemSize = "";
                    long exsize = m_list.get(i).nFileLength;
                    // Same size formatting as showDeleteSelectLocal, except that the MB and KB
                    // labels carry a space before the unit.
                    if (exsize > 1024 * 1024 * 1024) {
                        float fsize = ((int) (exsize / (1024 * 1024))) / 1024.0f;
                        fsize = Math.round(fsize * 100) / 100f;
                        ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "GB";
                    } else if (exsize > 1024 * 1024) {
                        float fsize = ((int) (exsize / 1024)) / 1024.0f;
                        fsize = Math.round(fsize * 100) / 100f;
                        ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + " MB";
                    } else if (exsize > 1024) {
                        float fsize = (exsize) / 1024.0f;
                        fsize = Math.round(fsize * 100) / 100f;
                        ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + " KB";
                    } else if (exsize == 1024) {
                        ItemSize = getResources().getString(R.string.file_list_item_size) + "1KB";
                    }

                    // ItemText holds the camera's date-time text, which sortData parses with the
                    // pattern yyyy/MM/dd HH:mm:ss.
                    item.put("ItemText",  m_list.get(i).sDateTime);
                    item.put("ItemSize", ItemSize + ItemDowned);
                    item.put("ItemIntSize", m_list.get(i).nFileLength);

                    String sFileName = m_list.get(i).sFileName;
                    // The extension is the last three characters: "ABCD0001.MOV" gives "MOV".
                    String ext = sFileName.substring(sFileName.length() - 3, sFileName.length());

                    // Short-name entries keep MOV, AVI, JPG or WAV and map any other extension to
                    // AVI; every one of them gets flag RW and starts unselected.
                    if (!m_list.get(i).bFileNameLong)    //摄像头FW不支持长文件名
                    {
                        if (ext.equals("MOV")) {
                            item.put("ItemImage", "");
                            item.put("ItemExt", "MOV");
                        } else if (ext.equals("AVI")) {
                            item.put("ItemImage", "");
                            item.put("ItemExt", "AVI");
                        } else if (ext.equals("JPG")) {
                            item.put("ItemImage", "");
                            item.put("ItemExt", "JPG");
                        } else if (ext.equals("WAV")) {
                            item.put("ItemImage", "");
                            item.put("ItemExt", "WAV");
                        } else {
                            item.put("ItemImage", "");
                            item.put("ItemExt", "AVI");
                        }

                        item.put("ItemKeyFlag", "RW");
                        item.put("ItemSel", false);
                    } else  //支持长文件名
                    {
                        isFWSupportLongFilename = 1;

                        item.put("ItemExt", ext);

                        // The flag is one byte read as ASCII, so a byte holding the letter E gives
                        // "E".
                        byte[] flagbyte = new byte[1];
                        flagbyte[0] = m_list.get(i).sKeyFlag;
                        String keyFlag = "";
                        try {
                            keyFlag = new String(flagbyte, "ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        item.put("ItemKeyFlag", keyFlag);
                        if (keyFlag.equals("N")) {
                            if (ext.equals("MOV")) {
                                item.put("ItemImage", "");
                            } else if (ext.equals("AVI")) {
                                item.put("ItemImage", "");
                            } else if (ext.equals("JPG")) {
                                item.put("ItemImage", "");
                            }
                        } else if (keyFlag.equals("E")) {
                            item.put("ItemImage", "");
                        } else if (keyFlag.equals("J")) {
                            item.put("ItemImage", "");
                        } else {
                            item.put("ItemImage", "");
                        }

                        // ItemExt was first set to the raw extension; here it is overwritten so
                        // the four known extensions stay and any other becomes AVI.
                        if (ext.equals("MOV")) {
                            item.put("ItemExt", "MOV");
                        } else if (ext.equals("AVI")) {
                            item.put("ItemExt", "AVI");
                        } else if (ext.equals("JPG")) {
                            item.put("ItemExt", "JPG");
                        } else if (ext.equals("WAV")) {
                            item.put("ItemExt", "WAV");
                        } else {
                            item.put("ItemExt", "AVI");
                        }

                        item.put("ItemSel", false);
                    }

                    listItem.add(item);
                }
            }

            // The message is built after the loop, so an exception anywhere in it means no tabs
            // are filled.
            Message msg = new Message();
            msg.what = MSG_FILELISTOK;
            msg.obj = m_list.size();
            myHandler.sendMessage(msg);
        } catch (Exception e) {

            e.printStackTrace();
            LogUtils.e("list", "e======" + e);
            if(loadingDialog!=null&&loadingDialog.isShowing())
                loadingDialog.dismiss();
        }
    }


    /**
     * Sorts data in place by g_sortItem and g_sortAorD. It runs on a background thread for
     * listItem and on the main thread for a tab list. Any exception thrown during the sort is
     * logged and ignored.
     */
    private void sortData(ArrayList<HashMap<String, Object>> data) {
        try {
            if (!data.isEmpty())
                Collections.sort(data, new Comparator<HashMap<String, Object>>() {
                    public int compare(HashMap<String, Object> item1,
                                       HashMap<String, Object> item2) {
                        int res = 0;
                        // Date order: with g_sortAorD 1 the earlier time comes first, with -1 the
                        // later one. Equal times fall back to CompareFileName; a date that cannot
                        // be parsed leaves res at 0, so the pair counts as equal.
                        if (g_sortItem == 0) {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            Date date1;
                            Date date2;
                            try {
                                date1 = dateFormat.parse(item1.get("ItemText") + "");
                                date2 = dateFormat.parse(item2.get("ItemText") + "");
                                if (date1.after(date2)) {
                                    res = 1 * g_sortAorD;
                                } else if (date1.before(date2)) {
                                    res = -1 * g_sortAorD;
                                } else {
                                    res = CompareFileName(item1, item2, -1 * g_sortAorD);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (g_sortItem == 1) {
                            // Size order works the same way: with g_sortAorD 1 the smaller file
                            // comes first, and equal sizes fall back to CompareFileName.
                            long size1 = (Long) item1.get("ItemIntSize");
                            long size2 = (Long) item2.get("ItemIntSize");
                            if (size1 > size2) {
                                res = 1 * g_sortAorD;
                            } else if (size1 < size2) {
                                res = -1 * g_sortAorD;
                            } else {
                                res = CompareFileName(item1, item2, -1 * g_sortAorD);
                            }
                        } else if (g_sortItem == 2) {
                            res = CompareFileName(item1, item2, g_sortAorD);
                        }

                        return res;
                    }
                });
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * Sorting listItem before classifyData gives every tab the current order, because classifyData
     * appends rows in listItem order.
     */
    private void SortAllUI() {
        sortData(listItem);
    }

    /**
     * Sorts only the tab on screen; the other tabs keep their order until sorted while shown.
     */
    public void SortUI() {
        LogUtils.e(TAG, "SortUI, g_sortItem:" + g_sortItem + ", g_sortAorD:" + g_sortAorD);

        if (curLocalInFile == 0) {
            sortData(photo_file_list);
        } else if (curLocalInFile == 2) {
            sortData(playback_file_list);
        } else if (curLocalInFile == 1) {
            sortData(guard_file_list);
        }
    }

    /**
     * True when the title starts with PICT, EVEN or PARK; a title shorter than four characters
     * throws StringIndexOutOfBoundsException.
     */
    public boolean validFilename(String str) {
        return str.substring(0, 4).equals("PICT") ||
                str.substring(0, 4).equals("EVEN") ||
                str.substring(0, 4).equals("PARK");
    }

    /**
     * Orders two rows by title. A longer title always comes first, whatever the direction. For
     * equal lengths, when both rows are flagged R or RW the four characters at positions 4 to 7
     * are read as a number, so "PICT0012.JPG" gives 12, and a parse failure leaves 0. When only
     * one or neither is, the five characters at positions 20 to 24 are compared as numbers, and
     * any failure makes the pair equal. The direction comes from g_sortAorD.
     */
    public int CompareFileName(HashMap<String, Object> item1, HashMap<String, Object> item2, int AorD) {
        String strTitle1 = item1.get("ItemTitle") + "";
        String strTitle2 = item2.get("ItemTitle") + "";

        if (strTitle1.length() > strTitle2.length()) {
            return -1;
        } else if (strTitle1.length() < strTitle2.length()) {
            return 1;
        }

        String KeyFlag1   = item1.get("ItemKeyFlag") + "";
        String KeyFlag2   = item2.get("ItemKeyFlag") + "";
        if ((KeyFlag1.equals("R") || KeyFlag1.equals("RW")) && (KeyFlag2.equals("R") || KeyFlag2.equals("RW"))) {
            int uint32Number1 = 0, uint32Number2 = 0;
            try {
                uint32Number1 = Integer.parseInt(strTitle1.substring(4, 8));
                uint32Number2 = Integer.parseInt(strTitle2.substring(4, 8));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Titles starting with PICT, EVEN or PARK come before any other title. When neither
            // title does, they are ordered by title in the direction numbers use. When both do,
            // g_sortAorD = -1 puts lower numbers first and 1 puts higher numbers first. This is
            // the reverse of the size and date orders, where 1 puts the smallest or oldest first.
            if (!validFilename(strTitle1) && validFilename(strTitle2)) {
                return 1;
            } else if (validFilename(strTitle1) && !validFilename(strTitle2)) {
                return -1;
            } else if (!validFilename(strTitle1) && !validFilename(strTitle2)) {
                return strTitle2.compareTo(strTitle1) * g_sortAorD;
            } else {
                if (uint32Number1 < uint32Number2)
                    return 1 * g_sortAorD;
                else if (uint32Number1 > uint32Number2)
                    return -1 * g_sortAorD;
                else
                    return 0;
            }
        } else {
            try {
                int number1 = Integer.parseInt(strTitle1.substring(20, 25));
                int number2 = Integer.parseInt(strTitle2.substring(20, 25));
                if (number1 < number2) {
                    return 1 * g_sortAorD;
                } else if (number1 > number2)
                    return -1 * g_sortAorD;
                else
                    return 0;
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

    }


    /**
     * Runs on the main thread after the first load. It closes the spinner and builds a fresh
     * adapter over playback_file_list, the tab selected at start since curLocalInFile starts at 2;
     * an empty list shows the no-data view instead. The list stays unclickable until an adapter is
     * set.
     */
    private void setListData() {
        if(loadingDialog!=null&&loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }
        sd_file_list.setClickable(false);

        if (!playback_file_list.isEmpty()) {
            sd_file_list.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);
            mSdFileListAdapter = new SdFileListAdapter(mContext, playback_file_list, curLocalInFile);
            if (isInDelMode == 1) {
                mSdFileListAdapter.setIsShowSelectBox(true);
            } else {
                mSdFileListAdapter.setIsShowSelectBox(false);
            }
            sd_file_list.setAdapter(mSdFileListAdapter);
            sd_file_list.setTextFilterEnabled(true);
            sd_file_list.setClickable(true);
        } else {
            sd_file_list.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Redraws the tab on screen; a curLocalInFile outside 0..2 redraws nothing.
     */
    public void UpdateUI()
    {
        if (curLocalInFile == 0)
        {
            RefreshUI(photo_file_list.size());
        }
        else if (curLocalInFile == 2)
        {
            RefreshUI(playback_file_list.size());
        }
        else if (curLocalInFile == 1)
        {
            RefreshUI(guard_file_list.size());
        }
    }

    /**
     * Shows the list of the tab in curLocalInFile through one shared adapter: the first call
     * creates it, later calls swap the list in with setData and notify it. The selection boxes
     * follow isInDelMode. Tabs 1 and 2 have their own branches; any other value uses the photo
     * list.
     */
    public void RefreshUI(int itemCount)
    {
        if(loadingDialog!=null&&loadingDialog.isShowing())
        {
            loadingDialog.dismiss();
        }

        if (curLocalInFile == 1) {
            if (!guard_file_list.isEmpty()) {
                sd_file_list.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                if (mSdFileListAdapter == null) {
                    mSdFileListAdapter = new SdFileListAdapter(mContext, guard_file_list, curLocalInFile);
                    if (isInDelMode == 1) {
                        mSdFileListAdapter.setIsShowSelectBox(true);
                    } else {
                        mSdFileListAdapter.setIsShowSelectBox(false);
                    }
                    sd_file_list.setAdapter(mSdFileListAdapter);
                    sd_file_list.setTextFilterEnabled(true);
                    sd_file_list.setClickable(true);
                } else {
                    mSdFileListAdapter.setData(guard_file_list, curLocalInFile);
                    if (isInDelMode == 1) {
                        mSdFileListAdapter.setIsShowSelectBox(true);
                    } else {
                        mSdFileListAdapter.setIsShowSelectBox(false);
                    }
                    mSdFileListAdapter.notifyDataSetChanged();
                }
            } else {
                sd_file_list.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } else if (curLocalInFile == 2) {
            if (playback_file_list.size() > 0) {
                if (!playback_file_list.isEmpty()) {
                    sd_file_list.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    if (mSdFileListAdapter == null) {
                        mSdFileListAdapter = new SdFileListAdapter(mContext, playback_file_list, curLocalInFile);
                        if (isInDelMode == 1) {
                            mSdFileListAdapter.setIsShowSelectBox(true);
                        } else {
                            mSdFileListAdapter.setIsShowSelectBox(false);
                        }
                        sd_file_list.setAdapter(mSdFileListAdapter);
                        sd_file_list.setTextFilterEnabled(true);
                        sd_file_list.setClickable(true);
                    } else {
                        mSdFileListAdapter.setData(playback_file_list, curLocalInFile);
                        if (isInDelMode == 1) {
                            mSdFileListAdapter.setIsShowSelectBox(true);
                        } else {
                            mSdFileListAdapter.setIsShowSelectBox(false);
                        }
                        mSdFileListAdapter.notifyDataSetChanged();
                    }
                } else {
                    sd_file_list.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else {

                sd_file_list.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (photo_file_list.size() > 0) {
                if (!photo_file_list.isEmpty()) {
                    sd_file_list.setVisibility(View.VISIBLE);
                    noDataLayout.setVisibility(View.GONE);
                    if (mSdFileListAdapter == null) {
                        mSdFileListAdapter = new SdFileListAdapter(mContext, photo_file_list, curLocalInFile);
                        if (isInDelMode == 1) {
                            mSdFileListAdapter.setIsShowSelectBox(true);
                        } else {
                            mSdFileListAdapter.setIsShowSelectBox(false);
                        }
                        sd_file_list.setAdapter(mSdFileListAdapter);
                        sd_file_list.setTextFilterEnabled(true);
                        sd_file_list.setClickable(true);
                    } else {
                        mSdFileListAdapter.setData(photo_file_list, curLocalInFile);
                        if (isInDelMode == 1) {
                            mSdFileListAdapter.setIsShowSelectBox(true);
                        } else {
                            mSdFileListAdapter.setIsShowSelectBox(false);
                        }
                        mSdFileListAdapter.notifyDataSetChanged();
                    }
                } else {
                    sd_file_list.setVisibility(View.GONE);
                    noDataLayout.setVisibility(View.VISIBLE);
                }
            } else {

                sd_file_list.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Logs len bytes as hex, eight per line with a comma after the fourth, then the leftover bytes
     * on one line. Example: len 19 gives lines for bytes 0 to 7 and 8 to 15, then a line of three
     * bytes. len must not exceed data.length.
     */
    public void PrintBuffer(byte[] data, int len) {

        int num = len / 8;
        for (int i = 0; i < num; i++) {
            String ss = String.format("%02x %02x %02x %02x , %02x %02x %02x %02x\n", data[i * 8], data[i * 8 + 1], data[i * 8 + 2], data[i * 8 +
                    3], data[i * 8 + 4], data[i * 8 + 5], data[i * 8 + 6], data[i * 8 + 7]);
            LogUtils.e(TAG, ss);
        }
        int res = len % 8;
        String sss = "";
        if (res > 0) {
            for (int i = 0; i < res; i++) {
                String ss = String.format("%02x ", data[num * 8 + i]);
                sss += ss;
            }

            LogUtils.e(TAG, sss);
        }

    }


    /**
     * Sends delete commands for the rows in ActionItemQueue one at a time; the next goes out only
     * after MyHandler has cleared curActionItem for the previous reply, checked every 50 ms. The
     * loop ends once the queue is empty or g_interruptDown is 1, which means it ends right after
     * sending the last command, before that reply arrives.
     */
    public class DeleteFileThread extends Thread {
        public void run() {

            LogUtils.e(TAG, "delete thread in  ,g_interruptDown==" + g_interruptDown + "  ,ActionItemQueue.size()==" + ActionItemQueue.size
                    () + "  ,curActionItem==" + curActionItem);
            // WaitDeleteCompleted watches isDeleting to learn when the batch ends.
            isDeleting = 1;
            while (g_interruptDown != 1 && ActionItemQueue.size() > 0) {

                // wait until the camera has answered the previous command
                if (curActionItem != null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    continue;
                }

                curActionItem = ActionItemQueue.remove(0);
                String stitleFormal = curActionItem.get("ItemTitle") + "";
                if (curActionItem.get("ItemKeyFlag").equals("R") || curActionItem.get("ItemKeyFlag").equals("RW")) {
                    // Same title shortening as the single delete: "ABCD0001.MOV" is sent as
                    // "ABCD0001MOV".
                    String stitleShort = stitleFormal.substring(0, 8) + stitleFormal.substring(9, 12);
                    byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(stitleShort, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
                    if (BaseApplication.getIntance().getResLogin() == 0)
                    {
                        AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                    }
                } else {
                    byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(stitleFormal, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ);
                    if (BaseApplication.getIntance().getResLogin() == 0)
                    {
                        AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                    }
                }
            }

            isDeleting = 0;
        }
    }


    /**
     * Polls the camera for command replies on channel 0 and posts each to MyHandler as
     * MSG_CMD_RESP, with the reply type in arg1 and the bytes in obj. A receive waits up to 1000
     * ms and the loop then pauses 200 ms, so a stop takes effect within about 1.2 s. Exceptions
     * are logged and the loop carries on.
     */
    private class CmdThread extends Thread {
            // Set at construction, so a stopThread that comes before run has started still ends
            // the loop.
            public volatile boolean mbRunning = true;

            public CmdThread() {
            }

            public void stopThread() {
                mbRunning = false;
            }

            @Override
            public void run() {
                int[] pIOType = new int[1];

                while (mbRunning) {
                    int cmdLen = 0;
                    int timeout_ms = 1000;
                    try {
                        cmdLen = AVAPIs.avRecvIOCtrl(0, pIOType,
                                cmdBuffer, 1024, timeout_ms);
                        if (cmdLen > 0) {
                            Message msg = new Message();
                            msg.what = IntenetUrl.MSG_CMD_RESP;
                            msg.arg1 = pIOType[0];
                            // The reply is copied into an array of its exact length because the
                            // next receive reuses cmdBuffer while the handler may not have read
                            // this one yet.
                            byte cmdContent[] = new byte[cmdLen];
                            System.arraycopy(cmdBuffer, 0, cmdContent, 0, cmdLen);
                            msg.obj = cmdContent;
                            myHandler.sendMessage(msg);
                            Thread.sleep(200);

                        } else
                            Thread.sleep(200);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

        }
    }

    /**
     * Deletes the whole local download folder on a background thread, then recreates the folders
     * and relabels every row of the three tabs with a plain size and no ItemDowned entry, since no
     * local copies remain. Its first step replaces the loadingDialog field with a deleting
     * spinner.
     */
    private class deleteFileAnsy extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(mContext, getResources().getString(R.string.tip_deleting));
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.show();
            LogUtils.e(TAG, "loadingDialog.show()");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            try {
                // A failure is logged and the task still reports success.
                FileUtil.deleteFile(RootFilePath + sSubDir);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }

            // prepareSdPath creates the folders again before the rows are relabelled.
            prepareSdPath();


            for (int i = 0; i < photo_file_list.size(); i++) {
                HashMap<String, Object> hs = photo_file_list.get(i);
                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                hs_c.put("ItemImage", hs.get("ItemImage"));
                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                hs_c.put("ItemText", hs.get("ItemText"));
                String ItemSize = "";
                long exsize = Long.parseLong("" + hs.get("ItemIntSize"));
                if (exsize > 1024 * 1024 * 1024) {
                    float fsize = ((int) (exsize / (1024 * 1024))) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "GB";
                } else if (exsize > 1024 * 1024) {
                    float fsize = ((int) (exsize / 1024)) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "MB";
                } else if (exsize > 1024) {
                    float fsize = (exsize) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "KB";
                } else if (exsize == 1024) {
                    ItemSize = getResources().getString(R.string.file_list_item_size) + "1KB";
                }

                hs_c.put("ItemSize", ItemSize);

                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                hs_c.put("ItemExt", hs.get("ItemExt"));
                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                hs_c.put("ItemSel", hs.get("ItemSel"));
                photo_file_list.set(i, hs_c);
            }

            for (int i = 0; i < playback_file_list.size(); i++) {
                HashMap<String, Object> hs = playback_file_list.get(i);
                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                hs_c.put("ItemImage", hs.get("ItemImage"));
                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                hs_c.put("ItemText", hs.get("ItemText"));
                String ItemSize = "";
                long exsize = Long.parseLong("" + hs.get("ItemIntSize"));
                if (exsize > 1024 * 1024 * 1024) {
                    float fsize = ((int) (exsize / (1024 * 1024))) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "GB";
                } else if (exsize > 1024 * 1024) {
                    float fsize = ((int) (exsize / 1024)) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "MB";
                } else if (exsize > 1024) {
                    float fsize = (exsize) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "KB";
                } else if (exsize == 1024) {
                    ItemSize = getResources().getString(R.string.file_list_item_size) + "1KB";
                }

                hs_c.put("ItemSize", ItemSize);

                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                hs_c.put("ItemExt", hs.get("ItemExt"));
                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                hs_c.put("ItemSel", hs.get("ItemSel"));
                playback_file_list.set(i, hs_c);
            }

            for (int i = 0; i < guard_file_list.size(); i++) {
                HashMap<String, Object> hs = guard_file_list.get(i);
                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                hs_c.put("ItemImage", hs.get("ItemImage"));
                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                hs_c.put("ItemText", hs.get("ItemText"));
                String ItemSize = "";
                long exsize = Long.parseLong("" + hs.get("ItemIntSize"));
                if (exsize > 1024 * 1024 * 1024) {
                    float fsize = ((int) (exsize / (1024 * 1024))) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "GB";
                } else if (exsize > 1024 * 1024) {
                    float fsize = ((int) (exsize / 1024)) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "MB";
                } else if (exsize > 1024) {
                    float fsize = (exsize) / 1024.0f;
                    fsize = Math.round(fsize * 100) / 100f;
                    ItemSize = getResources().getString(R.string.file_list_item_size) + fsize + "KB";
                } else if (exsize == 1024) {
                    ItemSize = getResources().getString(R.string.file_list_item_size) + "1KB";
                }

                hs_c.put("ItemSize", ItemSize);

                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                hs_c.put("ItemExt", hs.get("ItemExt"));
                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                hs_c.put("ItemSel", hs.get("ItemSel"));
                guard_file_list.set(i, hs_c);
            }


            UpdateUI();

        }
    }

    /**
     * Writes bm as a JPEG thumbnail called name under ThumbnailImage on external storage, unless
     * that file already exists, then points matching rows of the tab on screen at it.
     */
    class saveThumbAsynctack extends AsyncTask<String, Void, String> {

        Bitmap bm;
        String name;

        public saveThumbAsynctack(Bitmap bm, String name) {
            this.bm = bm;
            this.name = name;
        }

        @Override
        protected String doInBackground(String... params) {

            String path = Environment.getExternalStorageDirectory() + "/ThumbnailImage/" + name + ".jpg";
            // bm is recycled only after it has been saved; when the file already exists nothing is
            // written, null is returned and the rows are left alone.
            if (!FileUtil.isFileExist(path)) {
                FileUtil.saveBitmapToSD(bm, name);
                bm.recycle();
                return path;
            } else {

                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            // Rows match when their title contains name, so several rows can take the same path;
            // the adapter is notified after each match.
            if (path != null) {

                if (curLocalInFile == 0) {
                    if (photo_file_list.size() > 0) {
                        for (int i = 0; i < photo_file_list.size(); i++) {
                            if (photo_file_list.get(i).get("ItemTitle").toString().contains(name)) {
                                HashMap<String, Object> hs = photo_file_list.get(i);
                                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                hs_c.put("ItemImage", path);
                                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                hs_c.put("ItemText", hs.get("ItemText"));
                                hs_c.put("ItemSize", hs.get("ItemSize"));
                                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                hs_c.put("ItemExt", hs.get("ItemExt"));
                                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                                hs_c.put("ItemSel", hs.get("ItemSel"));
                                photo_file_list.set(i, hs_c);
                                mSdFileListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (curLocalInFile == 1) {
                    if (guard_file_list.size() > 0) {
                        for (int i = 0; i < guard_file_list.size(); i++) {
                            if (guard_file_list.get(i).get("ItemTitle").toString().contains(name)) {
                                HashMap<String, Object> hs = guard_file_list.get(i);
                                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                hs_c.put("ItemImage", path);
                                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                hs_c.put("ItemText", hs.get("ItemText"));
                                hs_c.put("ItemSize", hs.get("ItemSize"));
                                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                hs_c.put("ItemExt", hs.get("ItemExt"));
                                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                                hs_c.put("ItemSel", hs.get("ItemSel"));
                                guard_file_list.set(i, hs_c);
                                mSdFileListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (curLocalInFile == 2) {
                    if (playback_file_list.size() > 0) {
                        for (int i = 0; i < playback_file_list.size(); i++) {
                            if (playback_file_list.get(i).get("ItemTitle").toString().contains(name)) {
                                HashMap<String, Object> hs = playback_file_list.get(i);
                                HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                hs_c.put("ItemImage", path);
                                hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                hs_c.put("ItemText", hs.get("ItemText"));
                                hs_c.put("ItemSize", hs.get("ItemSize"));
                                hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                hs_c.put("ItemExt", hs.get("ItemExt"));
                                hs_c.put("ItemKeyFlag", hs.get("ItemKeyFlag"));
                                hs_c.put("ItemSel", hs.get("ItemSel"));
                                playback_file_list.set(i, hs_c);
                                mSdFileListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

            }
        }
    }


    /**
     * Sorts listItem and splits it into tabs on a background thread, then calls setListData on the
     * main thread.
     */
    class loadListViewDataTask extends AsyncTask<String, Void, Integer> {

        public loadListViewDataTask(){

        }

        @Override
        protected Integer doInBackground(String... params) {
            SortAllUI();
            classifyData();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            setListData();
        }

    }

    /**
     * An AsyncTask can be executed only once, so this instance serves one file-list load per
     * activity.
     */
    private loadListViewDataTask loadDataTask = new loadListViewDataTask();

    /**
     * Static, holding only a weak reference, so queued messages do not keep a destroyed activity
     * alive. Messages that arrive after the activity is gone are dropped. It handles the SDK's
     * file-list and download events as well as the command replies posted by CmdThread.
     */
    private static class MyHandler extends Handler {

        private WeakReference<Context> reference;

        public MyHandler(Context context) {
            reference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final ListFileActivity activity = (ListFileActivity) reference.get();
            if (activity != null) {


                switch (msg.what) {


                    // The list arrives as the message object and is turned into rows right here on
                    // the main thread.
                    case AVAPIs.AV_MSG_FILELIST_READY:

                        LogUtils.e(TAG + "_handle", "AVAPIs.AV_MSG_FILELIST_READY");
                        activity.m_list = (ArrayList<AVIOCTRLDEFs.SFileInfo>) msg.obj;
                        LogUtils.e(TAG, "m_list:" + activity.m_list.size());
                        activity.LoadFileList();
                        break;

                    case IntenetUrl.MSG_CMD_RESP:

                        // Only protect, unprotect and delete replies are handled; other reply
                        // types fall through. The reply bytes are parsed into sreq to read its
                        // result.
                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ ||msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ ||msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) {

                            AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq sreq = new AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq();
                            sreq.analyzeContent((byte[]) msg.obj);
                            LogUtils.e(TAG + "_handle", "RecordFragment.MSG_CMD_RESP==" + (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) + "sreq.result==" + sreq.result);

                            // On success, the row whose title matches curActionItem is removed
                            // (delete) or has its flag changed (protect, unprotect). Matching by title keeps
                            // working after a row's map has been replaced by a rebuilt copy. Only
                            // the tab currently shown is searched. If the user switched tabs,
                            // nothing is updated, but curActionItem is still cleared.
                            if (sreq.result == 0) {

                                if (activity.curLocalInFile == 0) {
                                    if (activity.photo_file_list.size() > 0 && activity.curActionItem != null) {
                                        for (int i = 0; i < activity.photo_file_list.size(); i++) {
                                            if (activity.photo_file_list.get(i).get("ItemTitle").toString().equals(activity.curActionItem.get
                                                    ("ItemTitle").toString())) {
                                                if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) {
                                                    LogUtils.e(TAG + "_handle", "photo_file_list.remove(i)==" + activity.curActionItem.get("ItemTitle")
                                                            .toString());
                                                    // The row is removed and the tab redrawn inside the
                                                    // search loop, which then goes on with the next
                                                    // index.
                                                    activity.photo_file_list.remove(i);
                                                    activity.UpdateUI();
                                                } else {
                                                    HashMap<String, Object> hs = activity.photo_file_list.get(i);
                                                    HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                                    hs_c.put("ItemImage", hs.get("ItemImage"));
                                                    hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                                    hs_c.put("ItemText", hs.get("ItemText"));
                                                    hs_c.put("ItemSize", hs.get("ItemSize"));
                                                    hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                                    hs_c.put("ItemExt", hs.get("ItemExt"));
                                                    // Protect and unprotect swap between a pair of
                                                    // flags: rows flagged R or RW get R on protect and
                                                    // RW on unprotect, other rows get E or N. Example: a
                                                    // row flagged N gets E from a protect reply.
                                                    if (hs.get("ItemKeyFlag").equals("R") || hs.get("ItemKeyFlag").equals("RW")) {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "R");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "RW");
                                                        }
                                                    } else {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "E");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "N");
                                                        }
                                                    }


                                                    hs_c.put("ItemSel", hs.get("ItemSel"));
                                                    activity.photo_file_list.set(i, hs_c);
                                                    activity.UpdateUI();
                                                }
                                            }
                                        }
                                    }
                                } else if (activity.curLocalInFile == 2) {
                                    if (activity.playback_file_list.size() > 0 && activity.curActionItem != null) {
                                        for (int i = 0; i < activity.playback_file_list.size(); i++) {
                                            if (activity.playback_file_list.get(i).get("ItemTitle").toString().equals(activity.curActionItem.get
                                                    ("ItemTitle").toString())) {
                                                if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) {

                                                    activity.playback_file_list.remove(i);
                                                    activity.UpdateUI();
                                                } else {
                                                    HashMap<String, Object> hs = activity.playback_file_list.get(i);
                                                    HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                                    hs_c.put("ItemImage", hs.get("ItemImage"));
                                                    hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                                    hs_c.put("ItemText", hs.get("ItemText"));
                                                    hs_c.put("ItemSize", hs.get("ItemSize"));
                                                    hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                                    hs_c.put("ItemExt", hs.get("ItemExt"));
                                                    if (hs.get("ItemKeyFlag").equals("R") || hs.get("ItemKeyFlag").equals("RW")) {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "R");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "RW");
                                                        }
                                                    } else {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "E");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "N");
                                                        }
                                                    }
                                                    hs_c.put("ItemSel", hs.get("ItemSel"));
                                                    activity.playback_file_list.set(i, hs_c);
                                                    activity.UpdateUI();
                                                }
                                            }
                                        }
                                    }
                                } else if (activity.curLocalInFile == 1) {
                                    if (activity.guard_file_list.size() > 0 && activity.curActionItem != null) {
                                        for (int i = 0; i < activity.guard_file_list.size(); i++) {
                                            if (activity.guard_file_list.get(i).get("ItemTitle").toString().equals(activity.curActionItem.get
                                                    ("ItemTitle").toString())) {
                                                if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_DELETE_REQ) {
                                                    LogUtils.e(TAG + "_handle", "guard_file_list.remove(i)==" + activity.curActionItem.get("ItemTitle")
                                                            .toString());
                                                    activity.guard_file_list.remove(i);
                                                    activity.UpdateUI();
                                                } else {
                                                    HashMap<String, Object> hs = activity.guard_file_list.get(i);
                                                    HashMap<String, Object> hs_c = new HashMap<String, Object>();
                                                    hs_c.put("ItemImage", hs.get("ItemImage"));
                                                    hs_c.put("ItemTitle", hs.get("ItemTitle"));
                                                    hs_c.put("ItemText", hs.get("ItemText"));
                                                    hs_c.put("ItemSize", hs.get("ItemSize"));
                                                    hs_c.put("ItemIntSize", hs.get("ItemIntSize"));
                                                    hs_c.put("ItemExt", hs.get("ItemExt"));
                                                    if (hs.get("ItemKeyFlag").equals("R") || hs.get("ItemKeyFlag").equals("RW")) {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "R");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "RW");
                                                        }
                                                    } else {
                                                        if (msg.arg1 == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ) {
                                                            hs_c.put("ItemKeyFlag", "E");
                                                        } else {
                                                            hs_c.put("ItemKeyFlag", "N");
                                                        }
                                                    }
                                                    hs_c.put("ItemSel", hs.get("ItemSel"));
                                                    activity.guard_file_list.set(i, hs_c);
                                                    activity.UpdateUI();

                                                }
                                            }
                                        }
                                    }
                                }
                                activity.curActionItem = null;

                            } else if (1 == sreq.result) {
                                LogUtils.e(TAG + "_handle", "删除失败====" + activity.curActionItem.get("ItemTitle").toString());
                                Toast.makeText(activity, activity.getResources().getString(R.string.delete_error) + activity.curActionItem.get
                                        ("ItemTitle").toString(), Toast.LENGTH_SHORT).show();
                                activity.curActionItem = null;
                            }
                        }
                        break;

                    // Starts the background sort and split of listItem.
                    case MSG_FILELISTOK:

                        int count = Integer.parseInt(msg.obj + "");
                        activity.loadDataTask.execute(new String[0]);
                        break;
                    case AVAPIs.AV_MSG_FILEDOWN_OK:

                        LogUtils.e(TAG + "_handle", "AVAPIs.AV_MSG_FILEDOWN_OK====:8963");

                        AVIOCTRLDEFs.SFileInfo sfileinfoDone = (AVIOCTRLDEFs.SFileInfo) msg.obj;
                        // The row is looked up and marked in the tab the download was
                        // started from, even if another tab is shown now.
                        int idxMapDone = activity.findItemByFileName(sfileinfoDone.sFileName);

                        HashMap<String, Object> hsDone = new HashMap<String, Object>();
                        // The tab is the one recorded when the download began, and idxMapDone is
                        // its row found by title.
                        if (activity.downLocalInFile == 0) {
                            hsDone = activity.photo_file_list.get(idxMapDone);
                        } else if (activity.downLocalInFile == 2) {
                            hsDone = activity.playback_file_list.get(idxMapDone);
                        } else if (activity.downLocalInFile == 1) {
                            hsDone = activity.guard_file_list.get(idxMapDone);
                        }

                        // The copy keeps the row's fields, appends the downloaded mark to the size
                        // label and adds ItemDowned.
                        HashMap<String, Object> hs_cDone = new HashMap<String, Object>();
                        hs_cDone.put("ItemImage", hsDone.get("ItemImage"));
                        hs_cDone.put("ItemTitle", hsDone.get("ItemTitle"));
                        hs_cDone.put("ItemText", hsDone.get("ItemText"));
                        hs_cDone.put("ItemSize", hsDone.get("ItemSize") + " ---- " + activity.getResources().getString(R.string.downed));

                        hs_cDone.put("ItemIntSize", hsDone.get("ItemIntSize"));
                        hs_cDone.put("ItemExt", hsDone.get("ItemExt"));
                        hs_cDone.put("ItemKeyFlag", hsDone.get("ItemKeyFlag"));
                        hs_cDone.put("ItemSel", hsDone.get("ItemSel"));
                        hs_cDone.put("ItemDowned", activity.getResources().getString(R.string.downed));

                        if (activity.downLocalInFile == 0) {
                            activity.photo_file_list.set(idxMapDone, hs_cDone);
                        } else if (activity.downLocalInFile == 2) {
                            activity.playback_file_list.set(idxMapDone, hs_cDone);
                        } else if (activity.downLocalInFile == 1) {
                            activity.guard_file_list.set(idxMapDone, hs_cDone);
                        }

                        // UpdateUI redraws the tab on screen, which may not be the one just
                        // updated.
                        activity.UpdateUI();
                        activity.dismissDownProgress();
                        activity.showToast(sfileinfoDone.sFileName + " " + activity.getString(R.string.downok));

                        // Both folders are created if missing, then the new file is handed to
                        // SingleMediaScanner when it exists.
                        String SPath = "";
                        try {
                            File sPathRoot = new File(RootFilePath);
                            if (!sPathRoot.exists()) {
                                sPathRoot.mkdirs();
                            }

                            File sPathWb = new File(RootFilePath + sSubDir);
                            if (!sPathWb.exists()) {
                                sPathWb.mkdirs();
                            }

                            String sFilenameFirst = sfileinfoDone.sFileName;
                            SPath = RootFilePath + sSubDir + "/" + sFilenameFirst;

                            File sPathMelocal = new File(SPath);
                            if (sPathMelocal.exists()) {
                                SingleMediaScanner scanner = new SingleMediaScanner(activity, sPathMelocal);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The SDK download is stopped and the running flags cleared, which lets
                        // sorting and the operation menu work again.
                        if (BaseApplication.getIntance().getResLogin() == 0)
                        {
                            AVAPIs.avStopDownloadFile();
                        }
                        activity.progressCount = 0;
                        nIsDownloadRunning = 0;


                        break;

                    case AVAPIs.AV_MSG_FILEDOWN_PROGRESS:
                        LogUtils.e(TAG + "_handle", "AVAPIs.AV_MSG_FILEDOWN_PROGRESS====:8964");

                        // The byte position comes split over two ints: arg2 supplies the bits from
                        // 28 up and the low 28 bits of arg1 the rest. Example: arg2 = 1 and arg1 =
                        // 16 give 268,435,456 + 16 = 268,435,472.
                        long nPos = msg.arg2;
                        LogUtils.e("nPercent", "msg.arg2==" + msg.arg2);
                        nPos = nPos << 28;
                        long nItemOffset = msg.arg1;
                        nItemOffset = nItemOffset & 0x0FFFFFFF;
                        long nCurIndex = nPos + nItemOffset;
                        long nTotalIndex = 0;

                        LogUtils.e("nPercent", "msg.arg1==" + msg.arg1 + ",   curDownIndex==" + nCurIndex);
                        AVIOCTRLDEFs.SFileInfo sfileinfoing = (AVIOCTRLDEFs.SFileInfo) msg.obj;
                        FilePathDowning = sfileinfoing.sFileName;

                        nTotalIndex = sfileinfoing.nFileLength;

                        long nCurIndexKB = nCurIndex;
                        long nTotalIndexKB = nTotalIndex;
                        // Files over 102,400 bytes are counted in 100 KiB units before the
                        // percentage. Example: 5,120,000 of 10,240,000 bytes become 50 of 100, so
                        // 50 %. A position at or past the total gives 100, and the result is kept
                        // between 1 and 100.
                        if (nTotalIndex > 100 * 1024) {
                            nCurIndexKB = nCurIndex / (100 * 1024);
                            nTotalIndexKB = nTotalIndex / (100 * 1024);
                        }

                        int nPercent = 100;
                        if (nCurIndex < nTotalIndex) {
                            nPercent = (int) (nCurIndexKB * 100 / nTotalIndexKB);
                        }

                        if (nPercent > 100)
                            nPercent = 100;
                        if (nPercent <= 0)
                            nPercent = 1;

                        // After an interrupt, late progress messages no longer move the ring or
                        // the speed baseline.
                        if (g_interruptDown == 0) {

                            long nInstantTicks = System.currentTimeMillis();

                            // The span values give the time and bytes since the previous update
                            // before the baseline moves on.
                            long nSpanTicks = nInstantTicks - lDownBpsTimeTicks;
                            lDownBpsTimeTicks = nInstantTicks;
                            long nSpanSize = nCurIndex - lDownBpsCurrentIndex;
                            lDownBpsCurrentIndex = nCurIndex;

                            LogUtils.e("nPercent", "nPercent==" + nPercent);
                            activity.setDownProgress(nPercent, sfileinfoing.sFileName, sfileinfoing.nFileLength);
                        }


                        break;

                    case AVAPIs.AV_MSG_FILEDOWN_ERROR:

                        LogUtils.e(TAG + "_handle", "AAVAPIs.AV_MSG_FILEDOWN_ERROR====:8965");
                        // An error after the user interrupted is not reported; the running flags
                        // are cleared either way.
                        if (g_interruptDown == 0) {
                            AVIOCTRLDEFs.SFileInfo sfileinfoError = (AVIOCTRLDEFs.SFileInfo) msg.obj;

                            activity.dismissDownProgress();
                            String st = sfileinfoError.sFileName + activity.getString(R.string.downerror);
                            activity.showToast(st);
                            if (BaseApplication.getIntance().getResLogin() == 0)
                            {
                                AVAPIs.avStopDownloadFile();
                            }
                        }
                        nIsDownloadRunning = 0;
                        activity.progressCount = 0;
                        break;

                }
            }
        }
    }

    /**
     * Ignores events while PlaybackActivity is in front. Screen off, a home press or opening
     * recent apps marks the list as left in BaseApplication, stops the SDK session and finishes;
     * screen on is only logged.
     */
    BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPlaybackActivity) return;
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // 开屏
                LogUtils.e(TAG,"SCREEN_ON");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                // 锁屏
                LogUtils.e(TAG,"SCREEN_OFF");
                BaseApplication.getIntance().setOkOutOfFileList(true);
                stopFileList();
                finish();
            } else if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // 监听按下Home键或者长按Home键
                String reason = intent.getStringExtra("reason");

                // The system puts the cause in the extra named reason; other reasons, and a
                // missing one, keep the list open.
                if (TextUtils.equals(reason, "homekey")) {
                    //表示按了home键
                    LogUtils.e(TAG,"SYSTEM_HOME_KEY");
                    BaseApplication.getIntance().setOkOutOfFileList(true);
                    stopFileList();
                    finish();
                } else if (TextUtils.equals(reason, "recentapps")) {
                    //表示长按home键,显示最近使用的程序列表
                    LogUtils.e(TAG,"SYSTEM_HOME_KEY_LONG");
                    BaseApplication.getIntance().setOkOutOfFileList(true);
                    stopFileList();
                    finish();
                }
            }

        }
    };


    /**
     * Queues every selected row of the current tab before the confirm dialog is shown.
     * ActionItemQueue is static and is emptied only by the worker or by cancelling the dialog, so it
     * can outlive this activity.
     */
    private void showDeleteSelectRemoteFileDialog() {
        int chkcount = 0;
        if (curLocalInFile == 0) {
            for (int i = 0; i < photo_file_list.size(); i++) {
                HashMap<String, Object> hs = photo_file_list.get(i);
                if (hs.get("ItemSel") != null && (boolean) hs.get("ItemSel")) {
                    chkcount++;
                    ActionItemQueue.add(hs);
                }
            }
        } else if (curLocalInFile == 2) {
            for (int i = 0; i < playback_file_list.size(); i++) {
                HashMap<String, Object> hs = playback_file_list.get(i);
                if (hs.get("ItemSel") != null && (boolean) hs.get("ItemSel")) {
                    chkcount++;
                    ActionItemQueue.add(hs);
                }
            }
        } else if (curLocalInFile == 1) {
            for (int i = 0; i < guard_file_list.size(); i++) {
                HashMap<String, Object> hs = guard_file_list.get(i);
                if (hs.get("ItemSel") != null && (boolean) hs.get("ItemSel")) {
                    chkcount++;
                    ActionItemQueue.add(hs);
                }
            }
        }


        // With nothing selected no dialog appears, and nothing was queued.
        if (chkcount > 0) {
            View deleteSelectRomoteFile = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
            TextView dialog_message = (TextView) deleteSelectRomoteFile.findViewById(R.id.show_dialog_alert_text);
            dialog_message.setText(getResources().getString(R.string.delalltitle1) + chkcount + getResources().getString(R.string.delalltitle2));

            Button btnOK = (Button) deleteSelectRomoteFile.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Confirm starts the sender thread and a task that shows mPD until
                    // WaitDeleteCompleted returns; rows leave the list as MyHandler handles each
                    // reply.
                    g_interruptDown = 0;

                    new DeleteFileThread().start();

                    AsyncTask task1 = new AsyncTask() {

                        @Override
                        protected void onPreExecute() {
                            mPD = new ProgressDialog(mContext);
                            mPD.setCancelable(true);

                            mPD.setMessage(getString(R.string.tip_deleting));
                            mPD.show();
                        }

                        @Override
                        protected Object doInBackground(Object... params) {

                            WaitDeleteCompleted();
                            return true;
                        }

                        @Override
                        protected void onCancelled() {
                            // Runs only when the task itself is cancelled, which stops the sender
                            // and the wait.
                            g_interruptDown = 1;
                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            // doInBackground returns true, so the dialog is cancelled once the
                            // wait ends.
                            boolean bremoved = (boolean) result;
                            if (bremoved) {
                                mPD.cancel();
                            }
                        }

                    };


                    task1.execute();

                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            Button btnCancel = (Button) deleteSelectRomoteFile.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Cancel empties the queue so these rows are not sent later.
                    ActionItemQueue.clear();
                    if (dialog != null) {
                        dialog.dismiss();
                    }


                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
            builder.setCancelable(true);
            // Back or a touch outside empties the queue as Cancel does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    ActionItemQueue.clear();
                }
            });
            builder.setView(deleteSelectRomoteFile);
            dialog = builder.create();
            dialog.show();
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.width = dm.widthPixels * 4 / 5; // 宽度
            lp.height = dm.widthPixels * 3 / 5; // 高度
            dialog.getWindow().setAttributes(lp);

        }


    }

    private RelativeLayout btnFileSort;

    /**
     * Lists the labels of R.array.select_file_moremenu and maps a tap by position: 0 and 1 sort by
     * name with g_sortAorD -1 and 1, 2 and 3 by size with 1 and -1, 4 and 5 by date with 1 and -1.
     * The labels must stay in that order. Only the tab on screen is sorted.
     */
    private void showSortFileDialog() {
        View remoreFileItem = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_operate_layout, null);
        ListView listView = (ListView) remoreFileItem.findViewById(R.id.listview);
        TextView textView = (TextView) remoreFileItem.findViewById(android.support.v4.R.id.title);
        textView.setText(getResources().getString(R.string.title_sort));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                if (position == 0) {
                    g_sortItem = 2;
                    g_sortAorD = -1;
                    SortUI();
                    UpdateUI();

                } else if (position == 1) {

                    g_sortItem = 2;
                    g_sortAorD = 1;
                    SortUI();
                    UpdateUI();
                } else if (position == 2) {


                    g_sortItem = 1;
                    g_sortAorD = 1;
                    SortUI();
                    UpdateUI();
                } else if (position == 3) {

                    g_sortItem = 1;
                    g_sortAorD = -1;
                    SortUI();
                    UpdateUI();

                }
                else if (position == 4) {

                    g_sortItem = 0;
                    g_sortAorD = 1;
                    SortUI();
                    UpdateUI();

                }
                else if (position == 5) {

                    g_sortItem = 0;
                    g_sortAorD = -1;
                    SortUI();
                    UpdateUI();
                }


                if(dialog!=null)     dialog.dismiss();

            }
        });

        mList.clear();

        String[] fileOperateItems = getResources().getStringArray(R.array.select_file_moremenu);
        if (fileOperateItems != null) {
            for (int i = 0; i < fileOperateItems.length; i++) {
                ShowDialogBean showDialogBean = new ShowDialogBean();
                showDialogBean.setName(fileOperateItems[i]);
                mList.add(showDialogBean);
            }
            ShowDialogSelectAdapter adapter = new ShowDialogSelectAdapter(mContext, mList);
            listView.setAdapter(adapter);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(remoreFileItem);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        // Height is also 4/5 of the screen width, so this dialog is square: 864 by 864 pixels on a
        // 1080-pixel-wide screen.
        lp.height = dm.widthPixels * 4 / 5; // 高度
        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Builds the progress ring dialog for a download and keeps its views for setDownProgress and
     * createDownTip. Its button, hidden on the photo tab, asks whether to stop the download. It is
     * held in downDialog rather than dialog so tip dialogs do not overwrite it; a touch outside
     * does not close it, but back does.
     */
    private void createDownProgress() {
        View downView = LayoutInflater.from(mContext).inflate(R.layout.dialog_circle_progress, null);
        downProgress = (DonutProgress) downView.findViewById(R.id.down_progress);
        down_name = (TextView) downView.findViewById(R.id.down_name);
        down_btn_ok = (Button) downView.findViewById(R.id.down_btn_ok);
        if (curLocalInFile == 0) {
            down_btn_ok.setVisibility(View.GONE);
        } else {
            down_btn_ok.setVisibility(View.VISIBLE);
        }
        down_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                createDownTip();
            }
        });



        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(downView);
        downDialog = builder.create();
        downDialog.setCanceledOnTouchOutside(false);
        downDialog.show();
        WindowManager.LayoutParams lp = downDialog.getWindow().getAttributes();
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 4 / 5; // 高度
        downDialog.getWindow().setAttributes(lp);

    }

    /**
     * Nulling the field makes showDownDialog build a new dialog next time.
     */
    private void dismissDownProgress() {
        if (downDialog!=null) {
            downDialog.dismiss();
            downDialog = null;
        }
    }

    /**
     * progressCount counts progress updates since the download began; the handler resets it to 0 when
     * the download ends or fails.
     */
    private void setDownProgress(int nPercent, String name, long fileLength) {
        progressCount++;

        // The ring and name views exist only after createDownProgress has run.
        if (downProgress != null) {

            downProgress.setProgress(nPercent);
        }

        if (down_name != null) {

            down_name.setText(name);
        }
        long sizeDown = fileLength * nPercent / 100 / progressCount;

    }

    /**
     * Formats a bytes-per-second figure like the size labels. Example: 2,621,440 gives 2560 KB,
     * then "2.5 MB/S". Exactly 1024 reaches the last branch as "1KB/S", and values below 1024 give
     * "".
     */
    private String sizeTo(long size) {
        String text = "";
        if (size > 1024 * 1024 * 1024) {
            float fsize = ((int) (size / (1024 * 1024))) / 1024.0f;
            fsize = Math.round(fsize * 100) / 100f;
            text = fsize + "GB/S";
        } else if (size > 1024 * 1024) {
            float fsize = ((int) (size / 1024)) / 1024.0f;
            fsize = Math.round(fsize * 100) / 100f;
            text = fsize + " MB/S";
        } else if (size > 1024) {
            float fsize = (size) / 1024.0f;
            fsize = Math.round(fsize * 100) / 100f;
            text = fsize + " KB/S";
        } else if (size == 1024) {
            text = "1KB/S";
        }
        return text;
    }

    /**
     * Reopens the existing progress dialog if it was hidden, or builds one if it was dismissed.
     */
    private void showDownDialog() {
        if (downDialog != null) {
            if (!downDialog.isShowing()) {
                downDialog.show();
            }
        } else {
            createDownProgress();
        }
    }

    /**
     * Asks whether to stop the running download. It reads the name shown in the progress dialog,
     * so createDownProgress must have run first. Confirm sets g_interruptDown, stops the SDK
     * download and closes the progress dialog; cancel brings the progress dialog back.
     */
    private void createDownTip() {
        String currName = down_name.getText().toString().trim();
        View backTip = LayoutInflater.from(mContext).inflate(R.layout.dialog_tip_layout, null);
        TextView textView = (TextView) backTip.findViewById(R.id.show_dialog_alert_text);
        textView.setText(getResources().getString(R.string.deldowntitle) + "\n" + currName);

        Button btnOK = (Button) backTip.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.e(TAG, "KeyBack stop down");
                g_interruptDown = 1;
                showToast(FilePathDowning + getString(R.string.downinterrupt));

                if (BaseApplication.getIntance().getResLogin() == 0)
                {
                    AVAPIs.avStopDownloadFile();
                }
                dismissDownProgress();
                if(dialog!=null){
                    dialog.dismiss();
                }
            }
        });

        Button btnCancel = (Button) backTip.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDownDialog();
                if(dialog!=null){
                    dialog.dismiss();
                }

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(backTip);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 4 / 5; // 高度
        dialog.getWindow().setAttributes(lp);


    }


    /**
     * Creates DCIM and its subfolder named by the downpath string when external storage is
     * mounted; errors are logged.
     */
    private void prepareSdPath() {
        String sPathSD = Environment.getExternalStorageDirectory() + "/DCIM/";
        String sSubPath = getResources().getString(R.string.downpath);

        try {
            File sdDir = null;
            boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (sdCardExist) {
                sdDir = new File(sPathSD);//获取根目录
                if (!sdDir.exists()) {
                    sdDir.mkdirs();
                }
                File sPathRoot = new File(sPathSD + sSubPath);
                LogUtils.e(TAG, "sPathVid.exists()==" + sPathRoot.exists());
                if (!sPathRoot.exists()) {
                    sPathRoot.mkdirs();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row the operation menu was opened for; the click handler reads it after the dialog is shown.
     */
    HashMap<String, Object> dialog_c_map = new HashMap<>();

    /**
     * Opens the operation menu for the tapped row and turns the chosen position into an operation:
     * playback, download, open, delete on the camera, delete the local copy, or delete the whole
     * local folder. Downloads, local deletes and opens work on the path RootFilePath + sSubDir +
     * "/" + title.
     */
    private void showSdListClickDialog() {
        if (curLocalInFile == 0) {
            dialog_c_map = photo_file_list.get((int) click_Id);
        } else if (curLocalInFile == 2) {
            dialog_c_map = playback_file_list.get((int) click_Id);
        } else if (curLocalInFile == 1) {
            dialog_c_map = guard_file_list.get((int) click_Id);
        }

        String[] fileOperateItems = getResources().getStringArray(R.array.select_file_items);
        // The first label is dropped for JPG rows when playback is supported, and for every row
        // when it is not. The position mapping below shifts the same way: for a video row with
        // playback, 0 is playback and 1 download; for a JPG row, 0 is download.
        if (IntenetUrl.g_SupportPlayback == 1) {
            if (dialog_c_map.get("ItemExt").equals("JPG")) {
                String[] modifiedProtocols = new String[fileOperateItems.length - 1];
                System.arraycopy(fileOperateItems, 1, modifiedProtocols, 0, modifiedProtocols.length);
                fileOperateItems = modifiedProtocols;
            }
        } else {
            String[] modifiedProtocols = new String[fileOperateItems.length - 1];
            System.arraycopy(fileOperateItems, 1, modifiedProtocols, 0, modifiedProtocols.length);
            fileOperateItems = modifiedProtocols;
        }

        View remoreFileItem = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_operate_layout, null);
        ListView listView = (ListView) remoreFileItem.findViewById(R.id.listview);
        TextView textView = (TextView) remoreFileItem.findViewById(android.support.v4.R.id.title);
        textView.setText(getResources().getString(R.string.title_file_operate));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                String Operation = "";
                if (dialog_c_map.get("ItemExt").equals("JPG")) {
                    if (position == 0) {
                        Operation = "download";
                    } else if (position == 1) {
                        Operation = "open";

                    } else if (position == 2) {
                        Operation = "delete";

                    } else if (position == 3) {
                        Operation = "delsd";
                    } else if (position == 4) {
                        Operation = "delallsd";
                    }
                } else {
                    if (IntenetUrl.g_SupportPlayback == 1) {
                        if (position == 0) {
                            Operation = "playback";
                        } else if (position == 1) {
                            Operation = "download";
                        } else if (position == 2) {
                            Operation = "open";
                        } else if (position == 3) {
                            Operation = "delete";
                        } else if (position == 4) {
                            Operation = "delsd";
                        } else if (position == 5) {
                            Operation = "delallsd";
                        }
                    } else {
                        if (position == 0) {
                            Operation = "download";
                        } else if (position == 1) {
                            Operation = "open";
                        } else if (position == 2) {
                            Operation = "delete";
                        } else if (position == 3) {
                            Operation = "delsd";
                        } else if (position == 4) {
                            Operation = "delallsd";
                        }
                    }
                }

                if (dialog != null) {
                    dialog.dismiss();
                }

                // isInPlaybackActivity is set before the start so the screen receiver leaves this
                // list open while playback runs.
                if (Operation.equals("playback")) {
                    isInPlaybackActivity = true;
                    Intent intent = new Intent(ListFileActivity.this, PlaybackActivity.class);
                    Bundle bd = new Bundle();
                    bd.putString("play_filename", dialog_c_map.get("ItemTitle").toString());
                    LogUtils.e("playback", TAG + "   play_filename==" + dialog_c_map.get("ItemTitle").toString());
                    intent.putExtras(bd);
                    startActivity(intent);
                } else if (Operation.equals("download")) {
                    try {
                        File sPathRoot = new File(RootFilePath);
                        LogUtils.e(TAG, "sPathRoot==" + sPathRoot);
                        if (!sPathRoot.exists()) {
                            sPathRoot.mkdirs();
                        }

                        File sPathWb = new File(RootFilePath + sSubDir);
                        LogUtils.e(TAG, "sPathWb==" + sPathWb);
                        if (!sPathWb.exists()) {
                            sPathWb.mkdirs();
                        }

                        // Free space is available blocks times block size: 1,000,000 blocks of
                        // 4096 bytes give 4,096,000,000 bytes, which must exceed the file's size.
                        java.io.File sdcardDir = Environment.getExternalStorageDirectory();
                        android.os.StatFs sf = new android.os.StatFs(sdcardDir.getPath());
                        long blockSize = sf.getBlockSize();
                        long availCount = sf.getAvailableBlocks();

                        long lsize = availCount * blockSize;
                        if (lsize > (long) dialog_c_map.get("ItemIntSize")) {
                            String sFileNameFull = RootFilePath + sSubDir + "/" + dialog_c_map.get("ItemTitle");
                            File files = new File(sFileNameFull);
                            // The target must resolve inside the download folder and not exist
                            // yet; an existing file of any length counts as already downloaded.
                            if (!isInDownDir(files)) {
                                showToast(getString(R.string.downerr_sdcard));
                            } else if (!files.exists()) {
                                LogUtils.e(TAG, "sPathWb11111==" + files);
                                // The progress dialog is shown before the SDK call; on a result of
                                // 0 the download state is recorded, including the tab it started
                                // from, which MyHandler uses to mark the finished row.
                                createDownProgress();

                                int res = AVAPIs.avDownloadFile(sFileNameFull);

                                LogUtils.e(TAG, "res==" + res + "sDownPara==" + sFileNameFull);
                                if (res == 0)
                                {
                                    nIsDownloadRunning = 1;
                                    downLocalInFile = curLocalInFile;
                                    lDownBpsTimeTicks = System.currentTimeMillis();
                                    lDownBpsCurrentIndex = 0;
                                    g_interruptDown = 0;
                                }

                            } else {
                                String st = getResources().getString(R.string.downed);
                                showToast(st);
                            }
                        } else {
                            String st = getString(R.string.downerr_nostorage);
                            showToast(st);
                        }

                    } catch (Exception e2) {
                        LogUtils.e("e2", "e2.printStackTrace()==" + e2);
                        String st = getString(R.string.downerr_sdcard);
                        showToast(st);
                        e2.printStackTrace();
                    }
                } else if (Operation.equals("protect")) {
                    String sFileNamegot = dialog_c_map.get("ItemTitle") + "";
                    // A 12-character title with a dot at position 8 is sent without the dot, and
                    // the R flag picks unprotect. Other titles go in full and the E flag picks
                    // unprotect. curActionItem is set after the send, which works because the
                    // reply is handled later on this same thread.
                    if (sFileNamegot.length() == 12 && sFileNamegot.indexOf(".") == 8) {

                        String sPara = sFileNamegot.substring(0, 8) + sFileNamegot.substring(9, 12);
                        byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(sPara, dialog_c_map.get("ItemKeyFlag").equals("R") ?
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ : AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ);
                        if (BaseApplication.getIntance().getResLogin() == 0)
                        {
                            int res = AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                            LogUtils.e("protect", "protect==" + res);
                        }
                        curActionItem = dialog_c_map;

                    } else {

                        byte[] cmd_content = AVIOCTRLDEFs.SMsgAVIoctrlFileCmdReq.parseContent(sFileNamegot, dialog_c_map.get("ItemKeyFlag").equals("E") ?
                                AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_UNPROTECT_REQ : AVIOCTRLDEFs.IOTYPE_USER_IPCAM_FILE_PROTECT_REQ);

                        if (BaseApplication.getIntance().getResLogin() == 0)
                        {
                            AVAPIs.avSendIOCtrl(0, 18, cmd_content, cmd_content.length);
                        }
                        curActionItem = dialog_c_map;
                    }
                } else if (Operation.equals("delete")) {
                    // Rows flagged R or E cannot be deleted; others go to the confirm dialog with
                    // curActionItem set.
                    if (dialog_c_map.get("ItemKeyFlag").equals("R") || dialog_c_map.get("ItemKeyFlag").equals("E")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.tip_readonlynodel), Toast.LENGTH_SHORT).show();
                    } else {
                        curActionItem = dialog_c_map;
                        showDeleteRemoreFileDialog();
                    }

                } else if (Operation.equals("open")) {
                    String sPathMelocal = RootFilePath + sSubDir + "/" + dialog_c_map.get("ItemTitle");

                    File flocal = new File(sPathMelocal);
                    // Opening needs a complete local copy. MOV, AVI and WAV play in VideoActivity;
                    // anything else goes to an image viewer.
                    if (flocal.exists() && flocal.length() == Long.parseLong(dialog_c_map.get("ItemIntSize") + "")) {

                        String ext = dialog_c_map.get("ItemExt") + "";
                        if (ext.equals("MOV") || ext.equals("AVI") || ext.equals("WAV")) {
                            Intent intent = new Intent(mContext, VideoActivity.class);
                            intent.putExtra("videoPath", sPathMelocal);
                            startActivity(intent);

                        } else {

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri uri = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uri = FileProvider.getUriForFile(mContext, "com.pelvevio.xiamen.dvr.fileprovider", new File(sPathMelocal));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                uri = Uri.fromFile(new File(sPathMelocal));
                            }
                            intent.setDataAndType(uri, "image/*");
                            startActivity(intent);
                        }

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downneed), Toast.LENGTH_SHORT).show();
                    }
                } else if (Operation.equals("share")) {
                    String sPathMelocal = RootFilePath + sSubDir + "/" + dialog_c_map.get("ItemTitle");
                    File flocal = new File(sPathMelocal);
                    // Sharing needs a complete local copy; fToBeShare is set only for JPG, AVI and
                    // MOV.
                    if (flocal.exists() && flocal.length() == Long.parseLong(dialog_c_map.get("ItemIntSize") + "")) {

                        String sext = dialog_c_map.get("ItemExt") + "";
                        if (sext.equals("JPG") || sext.equals("AVI") || sext.equals("MOV")) {
                            fToBeShare = flocal;
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downneed), Toast.LENGTH_SHORT).show();
                    }

                } else if (Operation.equals("delsd")) {
                    // The row is looked up again by click_Id in the tab on screen; the confirm
                    // dialog appears only for a complete copy inside the download folder.
                    if (curLocalInFile == 0) {
                        curDeleteItem = photo_file_list.get((int) click_Id);
                    } else if (curLocalInFile == 2) {
                        curDeleteItem = playback_file_list.get((int) click_Id);
                    } else if (curLocalInFile == 1) {
                        curDeleteItem = guard_file_list.get((int) click_Id);
                    }

                    String sPathTemp =  RootFilePath + sSubDir + "/" + curDeleteItem.get("ItemTitle");

                    File localfile = new File(sPathTemp);
                    if (isInDownDir(localfile) && localfile.exists() && Long.parseLong(curDeleteItem.get("ItemIntSize") + "") == localfile.length()) {
                        showDeleteSelectLocal();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.downneed), Toast.LENGTH_SHORT).show();
                    }
                } else if (Operation.equals("delallsd")) {
                    showDeleteAllLocal();
                }
            }
        });

        mList.clear();

        if (fileOperateItems != null) {
            for (int i = 0; i < fileOperateItems.length; i++) {
                ShowDialogBean showDialogBean = new ShowDialogBean();
                showDialogBean.setName(fileOperateItems[i]);
                mList.add(showDialogBean);
            }
            ShowDialogSelectAdapter adapter = new ShowDialogSelectAdapter(mContext, mList);
            listView.setAdapter(adapter);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.show_dialog);
        builder.setCancelable(true);
        builder.setView(remoreFileItem);
        dialog = builder.create();
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // 4/5 by 3/5 of the screen width, as for the confirm dialogs.
        lp.width = dm.widthPixels * 4 / 5; // 宽度
        lp.height = dm.widthPixels * 3 / 5; // 高度
        dialog.getWindow().setAttributes(lp);

    }
}
