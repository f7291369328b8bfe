/*
 * Shows the app version and the size of the thumbnail folder on external storage, and lets the
 * user empty that folder. onCreate fills the display metrics, asks for storage write permission,
 * fills the labels and empties the drawable cache that the platform preloads. The size label is
 * the shared state. initDate writes it, clearCache reads it to decide whether to offer the
 * confirmation dialog, and the dialog's OK button starts a background task. That task deletes the
 * folder, measures it again and then recreates it.
 */
package com.pelvevio.xiamen.dvr;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.utils.FileSizeUtil;
import com.pelvevio.xiamen.dvr.utils.FileUtil;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "SystemSettingActivity";
    /**
     * Built from the external storage root plus a folder name ending in a slash. The same path is
     * measured, deleted and recreated, so all three steps act on one folder.
     */
    private String Thumanailpath = Environment.getExternalStorageDirectory() + "/ThumbnailImage/";
    private TextView titleTxt, cache_size, update_app;
    private RelativeLayout clear_cache;
    /**
     * A new dialog is created each time the delete task starts. The field lets onPostExecute
     * dismiss it.
     */
    private LoadingDialog loadingDialog;
    //dialog相关
    private AlertDialog dialog;
    //权限相关
    private static final int REQUEST_CODE_PERMISSION_SD = 100;
    /**
     * Passed to the settings dialog that opens when the permission is permanently denied.
     */
    private static final int REQUEST_CODE_SETTING = 300;
    /**
     * Filled in onCreate. Used to size the confirmation dialog and passed to the permission
     * settings dialog.
     */
    private DisplayMetrics dm;
    /**
     * Shown when the thumbnail directory is absent, as after a full clear. clearCache compares the
     * label text against this exact string to decide whether there is anything to clear.
     */
    private static final String ZERO_SIZE = "0B";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);
        // Must run before requestP, because the permission failure callback passes dm on.
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        requestP();//权限申请
        initView();
        initDate();
        // Runs on every creation of this screen.
        clearPreloadedResources();
    }

    private void initView() {
        findViewById(R.id.left_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.left_layout).setOnClickListener(this);
        titleTxt = (TextView) findViewById(R.id.title);
        titleTxt.setText(getResources().getString(R.string.setting_system_setting));
        update_app = (TextView) findViewById(R.id.update_app);
        // getAppVersion returns placeholder text if the lookup throws, so this check only skips an
        // empty or null versionName.
        String versionName = getAppVersion(this);
        if (!TextUtils.isEmpty(versionName)) {
            update_app.setText(versionName);
        }
        clear_cache = (RelativeLayout) findViewById(R.id.clear_cache);
        clear_cache.setOnClickListener(this);
        cache_size = (TextView) findViewById(R.id.cache_size);
    }

    private void initDate() {
        try {
            File file = new File(Thumanailpath);
            // A missing folder gets the exact ZERO_SIZE text, which clearCache matches. Any
            // exception is printed and leaves the label as it was.
            if (file.exists() == true) {
                String fileSize = FileSizeUtil.getAutoFileOrFilesSize(Thumanailpath);
                cache_size.setText(fileSize);
            } else {
                cache_size.setText(ZERO_SIZE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 通过反射清空系统预加载的 Drawable 缓存
    private void clearPreloadedResources() {
        Resources resources = getApplicationContext().getResources();
        try {
            // Reads a private static field by name. NoSuchFieldException covers platform builds
            // that lack the field, and both reflective exceptions are only printed.
            Field preloadedDrawablesField = Resources.class.getDeclaredField("sPreloadedDrawables");
            preloadedDrawablesField.setAccessible(true);
            LongSparseArray<Drawable.ConstantState>[] sPreloadedDrawables = (LongSparseArray<Drawable.ConstantState>[]) preloadedDrawablesField.get(resources);
            // Each entry of the array is a separate LongSparseArray, and each one is emptied in
            // place.
            for (LongSparseArray state : sPreloadedDrawables) {
                state.clear();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back layout and the clear row register this listener in initView.
        switch (v.getId()) {
            case R.id.left_layout:
                finish();
                break;
            case R.id.clear_cache:
                clearCache();
                break;
        }
    }

    //清楚缓存
    private void clearCache() {
        //获取视频缩略图片的大小  0B 表示没有新的视频
        if (TextUtils.equals(cache_size.getText().toString(), ZERO_SIZE)) {
            // The decision uses the label from the last initDate, not a fresh look at the folder.
            // Any text other than exactly ZERO_SIZE leads to the confirmation dialog.
            Toast.makeText(this, getResources().getString(R.string.not_data_for_clear), Toast.LENGTH_SHORT).show();
        } else {
            showTipDialog();
        }
    }

    //提示调节dialog
    public void showTipDialog() {
        // The dialog layout is inflated with no parent. Its text and both buttons are looked up
        // inside that inflated view.
        final View formatcard_view = LayoutInflater.from(this).inflate(R.layout.dialog_tip_layout, null);
        TextView textView = (TextView) formatcard_view
                .findViewById(R.id.show_dialog_alert_text);
        textView.setText(R.string.setting_system_clear_cache);
        final Button deletlocal_btnOK = (Button) formatcard_view.findViewById(R.id.btnOK);
        deletlocal_btnOK
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The confirmation dialog is closed before the task starts, so only the
                        // loading dialog is left on screen.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // A new task object is needed on each confirm, because an AsyncTask
                        // instance can execute only once.
                        new deleteFileAnsy().execute();
                    }
                });
        final Button deletlocal_btnCancle = (Button) formatcard_view.findViewById(R.id.btnCancel);
        deletlocal_btnCancle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        final AlertDialog.Builder deletlocal_builder = new AlertDialog.Builder(this, R.style.show_dialog);
        deletlocal_builder.setCancelable(true);
        deletlocal_builder.setView(formatcard_view);
        // Kept in the field so the button listeners, created before this assignment, can dismiss
        // it when clicked.
        dialog = deletlocal_builder.create();
        dialog.show();
        // 按屏幕宽度设置对话框尺寸
        WindowManager.LayoutParams deletlocal_lp = dialog.getWindow().getAttributes();
        // Both sides come from the screen width. On a 1080-pixel-wide screen the dialog is 864 by
        // 648 pixels.
        deletlocal_lp.width = dm.widthPixels * 4 / 5;
        deletlocal_lp.height = dm.widthPixels * 3 / 5;
        dialog.getWindow().setAttributes(deletlocal_lp);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and the deletion in doInBackground runs
     * on a worker thread.
     */
    private class deleteFileAnsy extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(SystemSettingActivity.this, getResources().getString(R.string.clearing_cache));
            // A touch outside only hides the loading dialog. The deletion keeps running.
            loadingDialog.setCanceledOnTouchOutside(true);
            loadingDialog.show();
            LogUtils.e(TAG, "loadingDialog.show()");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FileUtil.deleteFile(Thumanailpath);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // isShowing is checked because a touch outside may already have closed the dialog.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // The directory is measured again, so files that could not be deleted still count.
            initDate();
            // Runs after initDate on purpose. If the folder were recreated first, the label would
            // come from FileSizeUtil instead of ZERO_SIZE, and clearCache matches only that exact
            // text.
            prepareSdPath();
        }
    }

    private void prepareSdPath() {
        try {
            File sPathRootThumbnail = new File(Thumanailpath);
            if (sPathRootThumbnail.exists() == false) {
                // mkdir creates only the last folder level, so the external storage root must
                // already exist.
                sPathRootThumbnail.mkdir();
                LogUtils.e(TAG, "sPathRootThumbnail.mkdir();");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 获取版本号
    private String getAppVersion(Context mContext) {
        // Returned as is if the package lookup throws.
        String versionName = "version date get error";
        PackageManager manager;
        PackageInfo info = null;
        try {
            manager = mContext.getPackageManager();
            info = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * onSucceed does nothing. onFailed acts only when AndPermission reports a permanently denied
     * permission; in that case it opens the library's default settings dialog.
     */
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(SystemSettingActivity.this, deniedPermissions)) {

                // 第一种：用默认的提示语。
                AndPermission.defaultSettingDialog(SystemSettingActivity.this, REQUEST_CODE_SETTING, dm).show();
            }
        }
    };

    /**
     * Asks for external storage write access under REQUEST_CODE_PERMISSION_SD. Results go to
     * permissionListener, and the library's rationale dialog is shown when it asks for one.
     */
    private void requestP() {
        AndPermission.with(SystemSettingActivity.this)
                .requestCode(REQUEST_CODE_PERMISSION_SD)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 这里使用一个Dialog询问用户是否继续授权。
                        AndPermission.rationaleDialog(SystemSettingActivity.this, rationale).show();
                    }
                })
                .start();
    }
}
