/*
 * Lets the user join the nearby camera Wi-Fi network. onCreate sets up the timer and helpers,
 * registers one receiver for Wi-Fi state, connectivity and scan-result broadcasts, and starts a
 * scan. On Android M and later it waits for the coarse-location grant and an enabled location
 * provider before switching Wi-Fi on; older versions switch it on at once. Each enabled-state or
 * scan-result broadcast refreshes mConnectWifiInfo with the strongest matching network, and the OK
 * button joins that network with the typed password. Then either the connectivity broadcast or the
 * end of TimeCount dismisses the dialog, and onDestroy unregisters the receiver and cancels the
 * timer.
 */
package com.pelvevio.xiamen.dvr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevio.xiamen.dvr.base.BaseActivity;
import com.pelvevio.xiamen.dvr.baseApplication.BaseApplication;
import com.pelvevio.xiamen.dvr.utils.IntenetUrl;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;
import com.pelvevio.xiamen.dvr.utils.LogUtils;
import com.pelvevio.xiamen.dvr.widgt.ClearEditText;
import com.pelvevio.xiamen.dvr.widgt.LoadingDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a nearby network whose SSID contains TOYOTA_WIFI_DVR, joins it with the typed password,
 * and closes once that network becomes the active one.
 */
public class SettingWifiActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set once the camera network is the active one; read by TimeCount.onFinish to decide
     * whether to show the password error.
     */
    private boolean connect;

    private ConnectivityManager manager;
    private TextView wifi_ssid;

    private Context context;
    private LinkWifi linkWifi;
    /**
     * The strongest matching scan result from the last showWifiList run, or null when none
     * matched; connectToyotaWifi does nothing while it is null.
     */
    private ScanResult mConnectWifiInfo;
    private static final String TAG="SettingWifiActivity";
    /**
     * showWifiList acts only on OPEN_WIFI. CLOSE_WIFI falls to its default branch and leaves the
     * shown network unchanged.
     */
    private static final int CLOSE_WIFI = 2;
    private static final int OPEN_WIFI = 1;
    public static final String TOYOTA_WIFI_DVR="TOYOTA_DVR";

    private Button btnOK, btnCancel;
    private LoadingDialog mLoadingDialog;
    /**
     * In milliseconds, so the wait for a connection is 15 s, ticking every 1000 ms.
     */
    private static final int WIFI_PASSWORD_TIME_OUT=15000;

    private WifiManager wifiManager=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting_wifi);
        context = SettingWifiActivity.this;

        mLoadingDialog = new LoadingDialog(context, getResources().getString(R.string.wifi_connect));
        mLoadingDialog.setCanceledOnTouchOutside(true);

        // Started only by connectToyotaWifi after both the save and connect calls succeed, and
        // cancelled in onDestroy.
        timeCount = new TimeCount(WIFI_PASSWORD_TIME_OUT, 1000); 

        linkWifi = new LinkWifi(context);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        initView();

        regWifiReceiver();

        scanAndGetResult();

        // From Android M on, Wi-Fi is switched on only from permissionListener or
        // onActivityResult, after the location checks pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestP();
        }else{
            if (!linkWifi.checkWifiState()) {
                wifiManager.setWifiEnabled(true);
            }
        }

    }

    /**
     * Request code 100 ties the answer to permissionListener. The rationale dialog appears only
     * when the library asks for one.
     */
    private void requestP() {
        AndPermission.with(this)
                .requestCode(100)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int i, Rationale rationale) {
                        AndPermission.rationaleDialog(SettingWifiActivity.this, rationale).show();

                    }
                })
                .start();
    }

    private PermissionListener permissionListener=new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {
            LogUtils.e(TAG,"onSucceed====="+requestCode);
            // Successfully.
            if(requestCode == 100) {
                // Having the permission is not enough: with both location providers off, the
                // location settings screen is opened with code 101, and onActivityResult continues
                // from there.
                if (isGpsEnable(SettingWifiActivity.this)) {
                    if (!linkWifi.checkWifiState()) {
                        wifiManager.setWifiEnabled(true);
                    }
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 101);
                }
            }
        }

        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // Failure.
            LogUtils.e(TAG,"onFailed=====");
            // A denial closes the screen. The always-denied check below still runs afterwards and
            // may show the settings dialog.
            if(requestCode == 100) {
                Toast.makeText(SettingWifiActivity.this, R.string.refused_permission, Toast.LENGTH_SHORT).show();
                finish();
            }

            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(SettingWifiActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(SettingWifiActivity.this, IntenetUrl.REQUEST_CODE_SETTING,BaseApplication.getIntance().getDm()).show();
            }
        }
    };

    /**
     * Returns true when either the GPS or the network provider is enabled, and false only when
     * both are off.
     */
    public static boolean isGpsEnable(Context context) {
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If location is still off on return, the settings screen opens again with the same code,
        // so this repeats until a provider is on.
        if(101 == requestCode) {
            if (isGpsEnable(SettingWifiActivity.this)) {
                if (!linkWifi.checkWifiState()) {
                    wifiManager.setWifiEnabled(true);
                }
            }else{
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 101);
            }
        }
    }
   private void initView() {
        wifi_ssid = (TextView) findViewById(R.id.wifi_ssid);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnOK.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        password= (ClearEditText) findViewById(R.id.password);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    private ClearEditText password;

    private void regWifiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        //监听wifi网络状态改变的广播
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.setPriority(1000);
        registerReceiver(wifiBroadcastReceiver, intentFilter);
    }



    /**
     * Receives all three actions registered in regWifiReceiver and runs on the main thread, so it
     * can update views and the dialog directly.
     */
    private BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.e(TAG,"广播action=="+action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        LogUtils.e(TAG,"WIFI_STATE_DISABLED");
                        // The CLOSE_WIFI path changes nothing shown; only the enabled state below
                        // refreshes the list.
                        showWifiList(CLOSE_WIFI,"WIFI_STATE_DISABLED");
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        LogUtils.e(TAG,"WIFI_STATE_DISABLING");
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        LogUtils.e(TAG,"WIFI_STATE_ENABLING");
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        LogUtils.e(TAG,"WIFI_STATE_ENABLED");
                        // Refreshes the shown network from cached results and also starts a new
                        // scan.
                        showWifiList(OPEN_WIFI,"WIFI_STATE_ENABLED");
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        LogUtils.e(TAG,"WIFI_STATE_UNKNOWN");
                        break;
                }
            }else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                // Only an active Wi-Fi network whose SSID contains TOYOTA_WIFI_DVR counts as
                // connected; another Wi-Fi, such as the one the phone is on when the screen
                // opens, does not.
                NetworkInfo networkInfo=manager.getActiveNetworkInfo();
                if (networkInfo!=null) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                            && wifiManager.getConnectionInfo().getSSID().contains(TOYOTA_WIFI_DVR)) {
                        LogUtils.e(TAG,"WIFI已连接");
                        // connect is set before the timer's onFinish is called below, so that call
                        // sees true and skips the password-error toast.
                        connect=true;
                        finish();
                        if(timeCount!=null){
                            timeCount.onFinish();
                        }
                    }
                }else{
                    LogUtils.e(TAG,"WIFI未连接");
                    connect=false;
                }
                // Dismissed on every connectivity broadcast, whether or not the camera network is
                // the one connected.
                if (mLoadingDialog!=null&&mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                }
            }else if(action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)){
                LogUtils.e(TAG,"SCAN_RESULTS_AVAILABLE_ACTION==>");
                showWifiList(OPEN_WIFI,action);
            }
        }
    };

    private void scanAndGetResult() {
        // Returns at once; the new results arrive later through SCAN_RESULTS_AVAILABLE_ACTION.
        wifiManager.startScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消监听wifi网络状态改变广播
        unregisterReceiver(wifiBroadcastReceiver);
        // Cancelling stops a pending onFinish from showing a toast after the screen has closed.
        timeCount.cancel();
        LogUtils.e(TAG,"onDestroy");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnOK:
                connectToyotaWifi();
                break;
            case R.id.btnCancel:
                finish();
                break;
        }
    }

    private TimeCount timeCount;


    /**
     * Proceeds only with a chosen network and a trimmed password of 8 to 32 characters. For
     * example, "abc1234" has 7 characters, so it gets the length toast and nothing is saved. Any
     * exception is caught and printed, and in that case the dialog and timer are not started.
     */
    private void connectToyotaWifi(){
        try {
        if (mConnectWifiInfo != null && !TextUtils.isEmpty(mConnectWifiInfo.SSID)){
            String connPassword = password.getText().toString().trim();
            if (!TextUtils.isEmpty(connPassword)){
                if(connPassword.length()<8||connPassword.length()>32){
                    Toast.makeText(context, getResources().getString(R.string.tip_wifipasserror), Toast.LENGTH_SHORT).show();
                }else{
                    // LinkWifi returns a network id, with -1 meaning the save failed; this is
                    // checked below.
                    int netID = linkWifi.CreateWifiInfo2(
                            mConnectWifiInfo, connPassword);
                    boolean isConnectWifi= linkWifi.ConnectToNetID(netID);
                    LogUtils.e(TAG,"isConnectWifi=="+isConnectWifi);

                    // The keyboard is hidden whether the connect call succeeded or not.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

                    // A failed save (netID -1) or connect is reported at once, without the wait.
                    if (netID == -1 || !isConnectWifi) {
                        Toast.makeText(context, getResources().getString(R.string.wifi_connect_faile), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Both start only after the save and connect calls succeed. Whichever comes
                    // first, the connectivity broadcast or the timer's end, dismisses the dialog.
                    if (mLoadingDialog!=null){
                        mLoadingDialog.show();
                    }
                    timeCount.start();
                }
            }else{
                Toast.makeText(context, getResources().getString(R.string.password_no_null), Toast.LENGTH_SHORT).show();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showWifiList(int openWifi,String from) {
        LogUtils.e(TAG,"显示WiFi从from=="+from);
        switch (openWifi) {
            case OPEN_WIFI:
                LogUtils.e(TAG,"获取wifi列表");
                // New scan results are shown without another scan, which would bring them again.
                if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(from)) {
                    scanAndGetResult();
                }
                // These are the latest cached results. The startScan call above only refreshes
                // them later, and SCAN_RESULTS_AVAILABLE_ACTION shows them.
                List<ScanResult> mWifiList=wifiManager.getScanResults();
                if(mWifiList!=null){
                    LogUtils.e(TAG,"wifiList"+mWifiList.size());
                }

                // A null or empty input gives null, and no match gives an empty list; both reach
                // the else branch below and clear the selection.
                mWifiList= getToyotaWifiList(mWifiList);

                mWifiList=sortByLevel(mWifiList);

                if (mWifiList!=null&&mWifiList.size()>0){
                    // Index 0 holds the strongest signal, since sortByLevel orders the list from
                    // strongest down.
                    mConnectWifiInfo=mWifiList.get(0);
                    if (wifi_ssid!=null) {
                        wifi_ssid.setText(mConnectWifiInfo.SSID);
                    }
                }else{
                    mConnectWifiInfo=null;
                    if (wifi_ssid!=null) {
                        wifi_ssid.setText("");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps results whose SSID contains TOYOTA_WIFI_DVR anywhere, with case counting. For example,
     * "MY_TOYOTA_DVR_2" is kept and "toyota_dvr" is not.
     */
    private List<ScanResult> getToyotaWifiList(List<ScanResult> mWifiList) {
        List<ScanResult> mList=new ArrayList<>();
        if(mWifiList!=null&&mWifiList.size()!=0){
            for (int i=0;i<mWifiList.size();i++){
                if (mWifiList.get(i).SSID.contains(TOYOTA_WIFI_DVR)){
                    mList.add(mWifiList.get(i));
                    LogUtils.e(TAG,"mList=="+mList.size());
                }
            }
            return mList;
        }else{
            return null;
        }
    }

    /**
     * onFinish runs when 15 s have passed, or earlier when the receiver calls it directly. onTick
     * does nothing.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (mLoadingDialog!=null&&mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            // The error is shown only if no connectivity broadcast has set connect by this point.
            if(!connect) {
                Toast.makeText(context, getResources().getString(R.string.password_error), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Sorts in place by swapping pairs, strongest first, and returns the same list, or null for a
     * null or empty one. For example, levels [-70, -50, -60]: with i=0, -70 swaps with -50, giving
     * [-50, -70, -60]. With i=1, -70 swaps with -60, giving [-50, -60, -70].
     */
    private List<ScanResult> sortByLevel(List<ScanResult> wifiList) {
        if(wifiList!=null&&wifiList.size()!=0) {
            for (int i = 0; i < wifiList.size() - 1; i++) {
                for (int j = i + 1; j < wifiList.size(); j++) {
                    if (wifiList.get(i).level < wifiList.get(j).level) {
                        ScanResult temp = null;
                        temp = wifiList.get(i);
                        wifiList.set(i, wifiList.get(j));
                        wifiList.set(j, temp);
                    }
                }
            }
            return wifiList;
        }else{
            return null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
