package com.youzan.androidsdk.basic.web.plugin;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youzan.androidsdk.basic.YouzanBrowser;

/**
 * Stand-in for the shop SDK's web client: loads pages in place and tells the browser when one
 * has finished.
 */
public class YouzanWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (view instanceof YouzanBrowser) {
            ((YouzanBrowser) view).onPageFinished();
        }
    }
}
