/*
 * Tests the social plugin calls on a Robolectric host where neither QQ nor WeChat is installed.
 * The QQ share returns an error at once, and the jumpToMini call starts nothing. WeChat login
 * completes only when the app's WeChat callback screen is started with a response. The share test
 * screen's two buttons each open that callback screen. login runs toWxLogin on its own thread
 * because the call waits for the answer, and fromWeChat builds the intent the callback screen
 * reads that answer from.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.welvoza.yatikuApp.share.TestShare;
import com.welvoza.yatikuApp.wxapi.WXEntryActivity;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** QQ share, the WeChat calls and the share test screen, through PGPlugintest and the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private final AppHost host = new AppHost();
    private final PGPlugintest plugin = new PGPlugintest();
    private IWebview page;

    @Before
    public void setUp() {
        page = host.runtimePage();
    }

    @Test
    public void qqShareReturnsTheStandInErrorAtOnce() throws Exception {
        long start = System.currentTimeMillis();
        // ShareToQQ goes through the bridge and must return well under five seconds, with code -6
        // and its message in the result JSON.
        Object result = host.bridgeCall(() -> plugin.ShareToQQ(page,
                new JSONArray("[{\"title\":\"题库\",\"summary\":\"每日一练\",\"targetUrl\":\"https://app.example/s/1\",\"imageUrl\":\"https://app.example/i.png\"}]")));
        assertTrue(System.currentTimeMillis() - start < 5_000);
        JSONObject json = new JSONObject(new JSONArray("[" + result + "]").getString(0));
        assertEquals("QQ is not installed", json.getString("msg"));
        assertEquals(-6, json.getInt("code"));
        // The helper screen the share started has already closed itself.
        assertTrue(host.last(QQShareActivity.class).isFinishing());

        // A first argument that is not an object makes ShareToQQ throw JSONException before any
        // screen starts, so only the first share's screen is in launched.
        try {
            host.bridgeCall(() -> plugin.ShareToQQ(page, new JSONArray("[\"no object\"]")));
            fail();
        } catch (JSONException expected) {
            assertEquals(1, host.launched.size());
        }
    }

    /** WeChat's answer to the login request, as WeChat starts the app's callback screen with it. */
    private Intent fromWeChat(BaseResp resp) {
        // The response writes its fields into the bundle the way the SDK does, so the callback
        // screen can read them back as a response object.
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        String content = "weixin://sendresp";
        // The checksum below is computed over this content, version and package, so all three must
        // match the values put in the extras.
        int version = 0x27000D00;
        return new Intent(host.app, WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", version)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                // the SDK's own checksum of the message, as WeChat computes it
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, version, "com.tencent.mm"));
    }

    private JSONObject login(BaseResp answer) throws Exception {
        // toWxLogin waits for WeChat's answer, so it runs on its own thread while this one starts
        // the callback screen; the 300 ms sleep gives the call time to start waiting first.
        FutureTask<Object> call = new FutureTask<>((Callable<Object>) () -> plugin.toWxLogin(page, new JSONArray("[{\"access_token\":\"s\"}]")));
        new Thread(call).start();
        Thread.sleep(300);
        Activity entry = host.launch(fromWeChat(answer));
        assertTrue(entry.isFinishing());
        // The call's result is the JSON text the plugin returns once the answer has arrived.
        return new JSONObject((String) call.get());
    }

    @Test
    public void weChatLoginReturnsTheAuthResponse() throws Exception {
        // isWXAppInstalled returns the text false here, as no WeChat app is present.
        assertEquals("false", plugin.isWXAppInstalled(page, new JSONArray()));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "0a1b2c";
        resp.state = "yatiku_wx_login";
        JSONObject result = login(resp);
        assertEquals("0a1b2c", result.getString("code"));
        assertEquals(0, result.getInt("errCode"));
    }

    @Test
    public void weChatLoginWithAnotherAnswerFails() throws Exception {
        // A response of another type than SendAuth is reported as errCode -1 with a fixed error
        // text.
        JSONObject result = login(new WXLaunchMiniProgram.Resp());
        assertEquals(-1, result.getInt("errCode"));
        assertEquals("授权失败", result.getString("errStr"));
    }

    @Test
    public void miniProgramRequestWithoutWeChatOpensNothing() throws Exception {
        host.bridgeCall(() -> {
            plugin.jumpToMini(page, new JSONArray("[\"cb\", {\"url\": \"pages/x\"}]"));
            return null;
        });
        // Without WeChat, jumpToMini starts no activity at all.
        assertTrue(host.launched.isEmpty());
    }

    @Test
    public void shareTestButtonsOpenTheWeChatScreen() {
        Activity screen = host.launch(new Intent(host.app, TestShare.class));
        // Each button click is followed by a pump so that the screen it starts gets recorded in
        // launched.
        screen.findViewById(R.id.pyq).performClick();
        host.pump();
        screen.findViewById(R.id.lt).performClick();
        host.pump();
        // launched holds the test screen and then one callback screen per button, each of them
        // already finishing.
        assertEquals(3, host.launched.size());
        assertTrue(host.launched.get(1) instanceof WXEntryActivity && host.launched.get(1).isFinishing());
        assertTrue(host.launched.get(2) instanceof WXEntryActivity && host.launched.get(2).isFinishing());
    }
}
