package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

/**
 * Stand-in for the push SDK's factory: hands out the one CloudPushService of the process.
 */
public class PushServiceFactory {
    private static CloudPushService service;

    public static synchronized void init(Context context) {
        if (service == null) {
            service = new CloudPushService(context.getApplicationContext());
        }
    }

    public static synchronized CloudPushService getCloudPushService() {
        return service;
    }
}
