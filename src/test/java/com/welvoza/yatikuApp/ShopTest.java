/*
 * Tests the shop screen that buySuccess opens. The screen loads the given URL and polls the
 * backend for the trade state of the order named in the latest trade URL its page visits. Once
 * that order is paid, it calls the JS callback and closes. setUp starts a fresh BackendServer,
 * points HttpUtil at it and makes the buySuccess call through AppHost, then picks up the opened
 * activity and its WebView. tearDown finishes the screen, stops the server and unregisters the
 * plugin from the EventBus. Progress is observed through the server's per-order request counts and
 * the JS strings AppHost records.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.talmenix.util.HttpUtil;
import com.welvoza.yatikuApp.youzan.YouzanActivity;

import backend.BackendServer;

import io.dcloud.common.DHInterface.IWebview;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/** The shop page that PGPlugintest.buySuccess opens, and its order polling against the backend. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    private static final String SHOP = "https://shop.example/goods/1";
    private final AppHost host = new AppHost();
    private final PGPlugintest plugin = new PGPlugintest();
    private BackendServer server;
    private YouzanActivity shop;
    private WebView page;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(Files.createTempDirectory("files"));
        HttpUtil.setBaseUrl(server.apiUrl());
        IWebview webview = host.runtimePage();
        host.bridgeCall(() -> {
            // buySuccess takes a callback name and an object holding the url to open; the activity
            // it starts is then the last one AppHost launched.
            plugin.buySuccess(webview, new JSONArray("[\"cb\", {\"url\": \"" + SHOP + "\"}]"));
            return null;
        });
        shop = host.last(YouzanActivity.class);
        page = shop.findViewById(R.id.view);
    }

    @After
    public void tearDown() {
        shop.finish();
        server.close();
        EventBus.getDefault().unregister(plugin);
    }

    @Test
    public void orderIsPolledUntilPaidThenJsIsCalledBack() throws Exception {
        assertEquals(SHOP, shadowOf(page).getLastLoadedUrl());
        // A URL carrying order_no and kdt_id starts the polling, and waiting for two requests
        // shows it repeats while the order is still unpaid.
        host.navigate(page, "https://shop.example/trade/paid?order_no=E1001&kdt_id=42");
        host.await(() -> server.tradeStateRequests("E1001") >= 2);
        assertFalse(shop.isFinishing());
        assertTrue(host.js.isEmpty());

        // Once the order is paid, the next poll finishes the screen and calls back once with
        // status 1 and a message holding kdt_id as key and the order number.
        server.markPaid("E1001");
        host.await(shop::isFinishing);
        assertEquals(1, host.js.size());
        assertTrue(host.js.get(0), host.js.get(0).contains("\"cb\", {\"status\":1,\"message\":\"{\\\"key\\\":\\\"42\\\",\\\"order_no\\\":\\\"E1001\\\"}\""));
    }

    @Test
    public void onlyTheLatestOrderUrlIsPolled() throws Exception {
        // Parameter order in the URL does not matter, and each new trade URL replaces the order
        // being polled: E0 is replaced before any request, so it gets none, and E1 gets exactly
        // one before E2 takes over.
        host.navigate(page, "https://shop.example/trade?kdt_id=42&order_no=E0");
        host.navigate(page, "https://shop.example/trade?order_no=E1&kdt_id=42");
        host.await(() -> server.tradeStateRequests("E1") >= 1);
        host.navigate(page, "https://shop.example/trade?order_no=E2&kdt_id=42&from=app");
        host.await(() -> server.tradeStateRequests("E2") >= 2);
        assertEquals(0, server.tradeStateRequests("E0"));
        assertEquals(1, server.tradeStateRequests("E1"));

        server.markPaid("E2");
        host.await(shop::isFinishing);
        // The key in the callback comes from kdt_id in the URL of the order that was paid.
        assertTrue(host.js.get(0), host.js.get(0).contains("\\\"key\\\":\\\"42\\\""));
    }

    @Test
    public void leavingTheShopEndsThePoll() throws Exception {
        host.navigate(page, "https://shop.example/trade?order_no=E3&kdt_id=42");
        host.await(() -> server.tradeStateRequests("E3") >= 1);
        // After Back, a short pump lets any request already under way finish; the count must then
        // stay the same through the next 3.5 s of pumping.
        shop.onBackPressed();
        host.pumpFor(500);
        int polled = server.tradeStateRequests("E3");
        host.pumpFor(3_500);
        assertEquals(polled, server.tradeStateRequests("E3"));
    }

    @Test
    public void pageShareFileChooserAndBack() throws Exception {
        // A finished page load enables the pull-to-refresh layout.
        shadowOf(page).getWebViewClient().onPageFinished(page, SHOP);
        assertTrue(((android.support.v4.widget.SwipeRefreshLayout) shop.findViewById(R.id.swipe)).isEnabled());

        ((Toolbar) shop.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(SHOP));

        Uri[][] picked = new Uri[1][];
        // Plays the WebView asking for an image file: the shop starts the params' intent, and the
        // result handed back to the activity must reach the callback as a one-item Uri array.
        shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> picked[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        });
        Intent chooser = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(shop).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);

        // Back on the shop screen here finishes it.
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }
}
