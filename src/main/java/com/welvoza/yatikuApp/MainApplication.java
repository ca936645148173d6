/*
 * Sets itself as the static instance, initialises the push SDK and registers the device. On
 * success the push device id is saved under key deviceId in the saveDeviceId preferences file; on
 * failure only a log line is written. The other static fields are plain holders: one page and
 * argument pair for push callbacks and one for the shop callback, set by callers and read back
 * later. Being static, each slot keeps only its latest value and is shared by the whole process.
 */
package com.welvoza.yatikuApp;

import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.talmenix.util.SPUtil;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * The app's Application: registers with the push service and keeps the pages and arguments of the
 * plugin calls that answer later (push callback, shop order callback).
 */
public class MainApplication extends DCloudApplication {
    private static final String TAG = "MainApplication";
    /**
     * Assigned in onCreate, so it is null until the Application has been created.
     */
    public static MainApplication instance;

    /**
     * Each setter overwrites the previous value, so a second caller replaces the first page, and
     * nothing here clears these slots.
     */
    private static IWebview iWebview;
    private static JSONArray jsonArray;
    private static IWebview youzanWebview;
    private static JSONArray youzanJsonArray;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PushServiceFactory.init(this);
        // The service is fetched after init, and the device id is read only in onSuccess, once
        // registration has finished.
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();
        pushService.register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                // GetClientId and RegPushCallback read the id back from here.
                new SPUtil(MainApplication.this, "saveDeviceId").putString("deviceId", pushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, "push register failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    public static IWebview getiWebview() {
        return iWebview;
    }

    public static void setiWebview(IWebview iWebview) {
        MainApplication.iWebview = iWebview;
    }

    public static JSONArray getJsonArray() {
        return jsonArray;
    }

    public static void setJsonArray(JSONArray jsonArray) {
        MainApplication.jsonArray = jsonArray;
    }

    public static IWebview getYouzanWebview() {
        return youzanWebview;
    }

    public static void setYouzanWebview(IWebview youzanWebview) {
        MainApplication.youzanWebview = youzanWebview;
    }

    public static JSONArray getYouzanJsonArray() {
        return youzanJsonArray;
    }

    public static void setYouzanJsonArray(JSONArray youzanJsonArray) {
        MainApplication.youzanJsonArray = youzanJsonArray;
    }
}
