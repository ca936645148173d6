package com.welvoza.yatikuApp.alipush;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.push.MessageReceiver;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import java.util.Map;

/**
 * Stores each push in PushDB and posts it as a PushEvent, which PGPlugintest hands to JS.
 */
public class PushMessageReceiver extends MessageReceiver {
    private static final String TAG = "PushMessageReceiver";

    @Override
    protected void onNotification(Context context, String title, String summary, Map<String, String> extraMap) {
        try {
            String row = new PushDB(context).insert(title, summary).toString();
            EventBus.getDefault().post(new PushEvent(row));
        } catch (JSONException e) {
            Log.e(TAG, "push not stored", e);
        }
    }
}
