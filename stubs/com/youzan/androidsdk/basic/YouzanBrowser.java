package com.youzan.androidsdk.basic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.youzan.androidsdk.basic.web.plugin.YouzanWebViewClient;
import com.youzan.androidsdk.event.AbsChooserEvent;
import com.youzan.androidsdk.event.AbsShareEvent;
import com.youzan.androidsdk.event.AbsStateEvent;
import com.youzan.androidsdk.model.goods.GoodsShareModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shop SDK's browser: a plain WebView that hands page events to the subscribed
 * event objects. A finished page fires the state events, sharePage the share events, a page's file
 * request the chooser events. It is a billing service stand-in: no payment ever happens in it.
 */
public class YouzanBrowser extends WebView {
    private static final int FILE_CHOOSER_REQUEST = 0x5a;
    private final List<Object> events = new ArrayList<>();
    private ValueCallback<Uri[]> fileCallback;

    public YouzanBrowser(Context context) {
        this(context, null);
    }

    public YouzanBrowser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new YouzanWebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                for (Object event : events) {
                    if (event instanceof AbsChooserEvent) {
                        ((AbsChooserEvent) event).call(getContext(), params.createIntent(), FILE_CHOOSER_REQUEST);
                    }
                }
                return true;
            }
        });
    }

    public void subscribe(Object event) {
        events.add(event);
    }

    /** Called by YouzanWebViewClient when a page has finished loading. */
    public void onPageFinished() {
        for (Object event : events) {
            if (event instanceof AbsStateEvent) {
                ((AbsStateEvent) event).call(getContext());
            }
        }
    }

    public void sharePage() {
        String title = getTitle() == null ? "" : getTitle();
        GoodsShareModel model = new GoodsShareModel(title, getUrl(), title + " ");
        for (Object event : events) {
            if (event instanceof AbsShareEvent) {
                ((AbsShareEvent) event).call(getContext(), model);
            }
        }
    }

    public boolean pageGoBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    public void receiveFile(int requestCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && fileCallback != null) {
            fileCallback.onReceiveValue(data == null || data.getData() == null ? null : new Uri[]{data.getData()});
            fileCallback = null;
        }
    }
}
