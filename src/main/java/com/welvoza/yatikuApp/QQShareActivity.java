/*
 * Builds a default QQ share from the JSON in the msg intent extra and starts it through the
 * Tencent SDK. Each outcome (complete, error, cancel or unparsable msg) goes through finishWith,
 * which writes a JSON string of msg and code into the static result and closes the screen. The
 * codes are 0 for success, -2 for cancel, -1 for bad JSON, and otherwise the SDK's error code.
 */
package com.welvoza.yatikuApp;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.welvoza.yatikuApp.enums.AppEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares the msg extra (JSON: title, summary, targetUrl, imageUrl) to QQ and leaves the outcome as
 * JSON in result, which PGPlugintest.ShareToQQ waits for.
 */
public class QQShareActivity extends Activity {
    /**
     * volatile so that a write made here is seen by another thread reading it; it keeps the last
     * outcome until overwritten, and nothing in this class clears it.
     */
    public static volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject msg = new JSONObject(getIntent().getStringExtra("msg"));
            Bundle params = new Bundle();
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            // optString does not throw for a missing key, so absent fields do not stop the share.
            params.putString(QQShare.SHARE_TO_QQ_TITLE, msg.optString("title"));
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, msg.optString("summary"));
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, msg.optString("targetUrl"));
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, msg.optString("imageUrl"));
            Tencent.createInstance(AppEnum.QQ_APP_ID.getMsg(), getApplicationContext()).shareToQQ(this, params, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    finishWith("success", 0);
                }

                @Override
                public void onError(UiError error) {
                    finishWith(error.errorMessage, error.errorCode);
                }

                @Override
                public void onCancel() {
                    finishWith("cancel", -2);
                }
            });
        } catch (JSONException e) {
            finishWith(e.getMessage(), -1);
        }
    }

    private void finishWith(String message, int code) {
        try {
            // For example, a cancel yields an object with msg "cancel" and code -2. If the message
            // is null, as error.errorMessage or e.getMessage() can be, put drops the msg key,
            // leaving only code.
            result = new JSONObject().put("msg", message).put("code", code).toString();
        } catch (JSONException e) {
            // The fixed literal keeps result parseable JSON even if building the object fails.
            result = "{\"msg\":\"fail\",\"code\":-1}";
        }
        finish();
    }
}
