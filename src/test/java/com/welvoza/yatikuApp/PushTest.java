/*
 * Checks that a push broadcast reaches both the JS callback registered through RegPushCallback and
 * the plugin's local push list, and that SetPushState moves a stored push from the open list to
 * the done list. Each test drives the app through AppHost: a broadcast is sent, pump runs the
 * queued work, and the results are read back as JSON from GetPushList or from the JS strings
 * AppHost records. The plugin may be left registered on the default EventBus, which outlives a
 * test, so tearDown unregisters it when it is.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.talmenix.util.HttpUtil;
import com.talmenix.util.SPUtil;

import backend.BackendServer;

import io.dcloud.common.DHInterface.IWebview;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** Push messages to JS and the local push list, through PGPlugintest and the app's push receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHost host = new AppHost();
    private final PGPlugintest plugin = new PGPlugintest();
    private IWebview page;

    @Before
    public void setUp() {
        page = host.runtimePage();
    }

    @After
    public void tearDown() {
        if (EventBus.getDefault().isRegistered(plugin)) {
            EventBus.getDefault().unregister(plugin);
        }
    }

    /**
     * Sends one push, runs the queued work, then reads the open list (isDone "0") and returns its
     * last entry, which is the push just stored.
     */
    private JSONObject push(String title, String summary) throws Exception {
        host.app.sendBroadcast(new Intent(MessageReceiver.ACTION).setPackage(host.app.getPackageName())
                .putExtra("title", title).putExtra("summary", summary).putExtra("url", "pages/live"));
        host.pump();
        // GetPushList returns the list as a JSON string literal, so the result is wrapped in
        // brackets and parsed as an array, and its first item is then parsed again as the list
        // itself.
        JSONArray open = new JSONArray(new JSONArray("[" + plugin.GetPushList(page, new JSONArray("[\"cb\",{\"isDone\":\"0\"}]")) + "]").getString(0));
        return open.getJSONObject(open.length() - 1);
    }

    private String setState(String state) throws Exception {
        return plugin.SetPushState(page, new JSONArray("[\"cb\"," + state + "]"));
    }

    @Test
    public void pushReachesTheRegisteredCallbackOnce() throws Exception {
        try (BackendServer server = new BackendServer(Files.createTempDirectory("files"))) {
            HttpUtil.setBaseUrl(server.apiUrl());
            // Registering twice with the same callback name and user gives two logins on the
            // server, yet the later push must still produce exactly one JS call.
            host.bridgeCall(() -> {
                plugin.RegPushCallback(page, new JSONArray("[\"cb9\",\"user42\"]"));
                plugin.RegPushCallback(page, new JSONArray("[\"cb9\",\"user42\"]"));
                return null;
            });
            host.await(() -> server.logins().size() == 2);
            assertEquals("user42", server.logins().get(0).get("userId"));
            // The device id sent with the login must be the one the app saved under saveDeviceId.
            assertEquals(new SPUtil(host.app, "saveDeviceId").getString("deviceId", ""), server.logins().get(0).get("deviceId"));

            JSONObject stored = push("开课提醒", "今晚8点直播");
            // A newly stored push is not yet done, so its isexec is "0".
            assertEquals("0", stored.getString("isexec"));
            assertEquals(1, host.js.size());
            String js = host.js.get(0);
            // The push reaches JS as an escaped JSON string inside the callback call, which is why
            // the id is matched with backslash-quoted keys and values.
            assertTrue(js, js.contains("\"cb9\"") && js.contains("\\\"id\\\":\\\"" + stored.getString("id") + "\\\"")
                    && js.contains("今晚8点直播"));
        }
    }

    @Test
    public void pushListAndItsStates() throws Exception {
        String id = push("作业提醒", "请完成第3章练习").getString("id");
        // Marking the stored id as fulfilled updates one row, and the push then shows up in the
        // done list with its summary as content.
        assertEquals("{\"upcount\":1,\"state\":\"succeed\"}", setState("{\"id\":" + id + ",\"fulfill\":true}"));
        JSONArray done = new JSONArray(new JSONArray("[" + plugin.GetPushList(page, new JSONArray("[\"cb\",{\"isDone\":\"1\"}]")) + "]").getString(0));
        assertEquals(id, done.getJSONObject(0).getString("id"));
        assertEquals("请完成第3章练习", done.getJSONObject(0).getString("content"));
        // With no filter object after the callback name, GetPushList gives an empty list, wrapped
        // as the JSON string "[]".
        assertEquals("\"[]\"", plugin.GetPushList(page, new JSONArray("[\"cb\"]")));

        // An unknown id still reports succeed but updates nothing, while a state without fulfill
        // reports failure.
        assertEquals("{\"upcount\":0,\"state\":\"succeed\"}", setState("{\"id\":999,\"fulfill\":true}"));
        assertEquals("{\"upcount\":0,\"state\":\"failure\"}", setState("{\"id\":" + id + "}"));
    }
}
