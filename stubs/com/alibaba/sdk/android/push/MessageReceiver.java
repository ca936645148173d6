package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's receiver: a push arrives as a broadcast (ACTION) whose extras are
 * "title", "summary" and any others; it is handed on as onNotification.
 */
public class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.alibaba.sdk.android.push.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        Map<String, String> extras = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.equals("title") && !key.equals("summary")) {
                extras.put(key, String.valueOf(bundle.get(key)));
            }
        }
        onNotification(context, bundle.getString("title"), bundle.getString("summary"), extras);
    }

    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
    }
}
