/*
 * Receives WeChat's results. onCreate and onNewIntent both hand the intent to the WeChat API,
 * which calls onReq or onResp; an intent it cannot handle just closes the screen. onResp passes
 * the response to the WXCallback set through setWxCallback, if there is one, and finishes.
 * WXCallback is a one-shot handoff, in which a latch of one lets another thread block in
 * getSyncBaseResp until setResp runs or the timeout passes.
 */
package com.welvoza.yatikuApp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.welvoza.yatikuApp.enums.AppEnum;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * WeChat's callback screen: WeChat starts it with its response, which goes to the waiting
 * WXCallback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Holds only one callback; a later setWxCallback replaces it, and it is not cleared after use.
     */
    private static volatile WXCallback wxCallback;

    public static void setWxCallback(WXCallback callback) {
        wxCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current with the newest WeChat result.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppEnum.WX_AUTH_APP_ID.getMsg(), false);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        WXCallback callback = wxCallback;
        if (callback != null) {
            callback.setResp(resp);
        }
        finish();
    }

    /** Hands one WeChat response from WXEntryActivity to the thread that waits for it. */
    public static class WXCallback {
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile together with the latch makes the response written on the main thread visible
         * to the waiting thread.
         */
        private volatile BaseResp resp;

        void setResp(BaseResp resp) {
            this.resp = resp;
            latch.countDown();
        }

        /** Waits up to that many seconds for the response; null if none came. */
        public BaseResp getSyncBaseResp(int seconds) {
            try {
                // await's return value is ignored. On timeout or interrupt, resp is returned as it
                // stands, null if setResp never ran. Since the latch counts only once, a second
                // setResp replaces resp but releases no new waiter.
                latch.await(seconds, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so that the caller can still see it.
                Thread.currentThread().interrupt();
            }
            return resp;
        }
    }
}
