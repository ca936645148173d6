/*
 * Shows a consent screen before the main app opens. A WebView shows a service page, the first tap
 * on agree switches it to a privacy page, and the second tap stores agreement in SharedPreferences
 * and opens PandoraEntry. On later launches the stored flag leads straight to toMui, while
 * declining only finishes the activity.
 */
package com.welvoza.yatikuApp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welvoza.yatikuApp.listener.ActivityLifecycleListener;

import io.dcloud.PandoraEntry;

public class WebViewActivity extends Activity {

    private WebView webView;
    /**
     * Serves both as the preferences file name and as the boolean key that holds agreement.
     */
    private static String AGREE_STATE_DATA = "AGREE_STATE_DATA";
    /**
     * Counts agree taps; it is 0 until the privacy page has been shown.
     */
    private int agreeCnt = 0;
    private Button agreeBtn;
    private Button notAgreeBtn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断用户是否同意
        SharedPreferences pref = getSharedPreferences(AGREE_STATE_DATA, MODE_PRIVATE);
        // toMui calls finish, but onCreate still runs to the end, so the layout is still set up.
        if (pref.getBoolean(AGREE_STATE_DATA, false)) {
            toMui();
        }
        setContentView(R.layout.activity_web_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        webView = findViewById(R.id.mainWebView);
        notAgreeBtn = findViewById(R.id.notAgree);
        agreeBtn = findViewById(R.id.agree);
        webView.removeJavascriptInterface("searchBoxJavaBridge ");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        //加载需要显示的网页
        webView.loadUrl("http://app.edu-portal.example/portal/activity/html/activity/app/main/service.html?hideTop=1");
        //设置Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every link is loaded inside this WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);  //设置为false能够屏蔽Js(防止被攻击) 但部分网页功能可能会没有了
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        initClickListener();
    }

    private void initClickListener() {

        // 不同意
        notAgreeBtn.setOnClickListener(v -> finish());

        // 同意
        agreeBtn.setOnClickListener(v -> {
            // The first tap only loads the privacy page and counts it; the second tap records
            // consent.
            if (agreeCnt == 0) {
                webView.loadUrl("http://app.edu-portal.example/portal/activity/html/activity/app/main/privacy.html?hideTop=1");
                agreeCnt++;
            } else {
                SharedPreferences.Editor editor = getSharedPreferences(AGREE_STATE_DATA, MODE_PRIVATE).edit();
                editor.putBoolean("AGREE_STATE_DATA", true);
                // commit writes synchronously, so the flag is stored before toMui finishes this
                // activity.
                editor.commit();     // 存入同意状态
                toMui();
            }
        });

    }

    private void toMui() {
        // The listener is registered once per process, however often this runs.
        ActivityLifecycleListener.register(MainApplication.instance);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PandoraEntry.class);
        startActivity(intent);
        // Finishing removes the consent screen, so going back from the main app does not return to
        // it.
        finish();
    }
}
