/*
 * Keeps app-wide state in the one Application instance. Camera and connection details, display
 * values, cache size and screen flags live in fields reached through getters and setters. A static
 * reference set in onCreate lets code without a Context reach the same object through getIntance.
 * onCreate also initialises the image loader, records the display density and starts the X5 web
 * core setup. A lifecycle callback counts started activities to keep isForground current, so the
 * flag turns false only once every started activity has stopped.
 */
package com.pelvevio.xiamen.dvr.baseApplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.smtt.sdk.QbSdk;
import com.pelvevio.xiamen.dvr.utils.LogUtils;

public class BaseApplication extends Application {

    /**
     * These accessors start from the field initializers further down: isAmba is true, resLogin -1,
     * capacity 1000 and cacheSize "0B".
     */
    public boolean getIsAmba() {
        return isAmba;
    }

    public void setIsAmba(boolean isAmba) {
        this.isAmba = isAmba;
    }

    public int getResLogin() {
        return resLogin;
    }

    public void setResLogin(int resLogin) {
        this.resLogin = resLogin;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * wifi_ssid is public, so code can also read or write it directly and bypass these accessors.
     * It starts as null.
     */
    public String getWifi_ssid() {
        return wifi_ssid;
    }

    public void setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    public String getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Null until a caller sets it; nothing in this class fills it in.
     */
    public String getWifiPassWord() {
        return wifiPassWord;
    }

    public void setWifiPassWord(String wifiPassWord) {
        this.wifiPassWord = wifiPassWord;
    }

    public DisplayMetrics getDm() {
        return dm;
    }

    public void setDm(DisplayMetrics dm) {
        this.dm = dm;
    }

    public boolean getOkOutOfFileList() {
        return isOkOutOfFileList;
    }

    public void setOkOutOfFileList(boolean okOutOfFileList) {
        isOkOutOfFileList = okOutOfFileList;
    }

    /**
     * onCreate fills scale from the display density, so it reads 0 before then.
     */
    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Both version strings and the SD status stay null until some caller sets them.
     */
    public String getAmbaMcuVersion() {
        return ambaMcuVersion;
    }

    public void setAmbaMcuVersion(String ambaMcuVersion) {
        this.ambaMcuVersion = ambaMcuVersion;
    }

    public String getAmbaSocVersion() {
        return ambaSocVersion;
    }

    public void setAmbaSocVersion(String ambaSocVersion) {
        this.ambaSocVersion = ambaSocVersion;
    }

    public String getAmbaSDStatus() {
        return ambaSDStatus;
    }

    public void setAmbaSDStatus(String ambaSDStatus) {
        this.ambaSDStatus = ambaSDStatus;
    }

    /**
     * The lifecycle callbacks overwrite this flag on the next activity start or stop, so a value
     * set through setForground lasts only until then.
     */
    public boolean getIsForground() {
        return isForground;
    }

    public void setForground(boolean isForground) {
        this.isForground = isForground;
    }

    /**
     * Starts true and changes only through the setter below.
     */
    public boolean getIsFirstResumeMainFragment() {
        return isFirstResumeMainFragment;
    }

    public void setFirstResumeMainFragment(boolean firstResumeMainFragment) {
        isFirstResumeMainFragment = firstResumeMainFragment;
    }

    public void setOtherToMainactivity(boolean otherToMainactivity) {
        isOtherToMainactivity = otherToMainactivity;
    }

    public void setCurIsInRecordFragment(boolean curIsInRecordFragment) {
        isCurIsInRecordFragment = curIsInRecordFragment;
    }

    private boolean isAmba = true;
    private int resLogin = -1;
    private int capacity = 1000;
    public String wifi_ssid;
    private String cacheSize = "0B";
    private String wifiPassWord;
    private DisplayMetrics dm;
    private boolean isOkOutOfFileList = false;
    private float scale;
    private String ambaMcuVersion = null;
    private String ambaSocVersion = null;
    private String ambaSDStatus;
    private boolean isForground = true;
    /**
     * Counts activities that have started but not yet stopped; only the lifecycle callbacks change
     * it.
     */
    private int appCount = 0;
    private boolean isFirstResumeMainFragment = true;
    private boolean isOtherToMainactivity = false;
    private boolean isCurIsInRecordFragment = false;

    /**
     * Assigned in onCreate to the instance the system created.
     */
    private static BaseApplication mBaseApplication;

    /**
     * Returns the instance stored by onCreate. If called before onCreate runs, it creates and
     * keeps a new instance, and that instance is the shared one until onCreate replaces it.
     */
    public static BaseApplication getIntance() {
        if (mBaseApplication == null) {
            mBaseApplication = new BaseApplication();
        }
        return mBaseApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so that getIntance hands out this system-created instance from here on.
        mBaseApplication = this;
        // Universal Image Loader needs init to run once before any display call; doing it here
        // readies it before any activity starts.
        ImageLoaderConfiguration config = ImageLoaderConfiguration
                .createDefault(this);
        ImageLoader.getInstance().init(config);
        // density is 1.0 at 160 dpi, so a 320 dpi screen gives a scale of 2.0.
        scale = this.getResources().getDisplayMetrics().density;

        initX5();

        // Registered in onCreate so the count sees every activity from the first one.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                LogUtils.e("BaseApplication", "onActivityStarted----------------------------------------------");
                // When one activity opens another, the new one normally starts before the old one
                // stops. The count then goes 1 to 2 and back to 1, so isForground stays true.
                appCount++;
                if (!isForground) {
                    isForground = true;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                LogUtils.e("BaseApplication", "onActivityStopped---------------------------------------------------------------");
                appCount--;
                // The flag turns false only when the count reaches 0, meaning no started activity
                // is left.
                if (!isForgroundAppValue()) {
                    isForground = false;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private boolean isForgroundAppValue() {
        return appCount > 0;
    }

    /**
     * X5内核初始化
     */

    private void initX5() {
        // Allows the X5 core to be downloaded over a network other than Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true);
        // Both callback methods are empty, so the outcome of the setup is not recorded anywhere.
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean b) {

            }

            @Override
            public void onCoreInitFinished() {

            }
        });
    }
}
