/*
 * Keeps web or native pages as a stack of child views, with the last child as the top page, and
 * passes most YouzanClient calls to that top page when it implements YouzanClient. Back navigation
 * first lets the top page go back, and otherwise pops it while more than one page remains. An
 * event dispatcher created at construction collects subscribed events and is registered with
 * ch.instance while the container is attached or visible, and unregistered otherwise. pageGoBack
 * is refused until a flag is set two seconds after construction.
 */
package com.youzan.androidsdk.hybrid;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.youzan.androidsdk.YouzanToken;
import com.youzan.androidsdk.basic.WebUtil;
import com.youzan.androidsdk.event.Event;
import com.youzan.androidsdk.hybrid.image.interfaces.ImageLoaderFactory;
import com.youzan.androidsdk.hybrid.internal.b;
import com.youzan.androidsdk.hybrid.internal.c;
import com.youzan.androidsdk.hybrid.internal.ch;
import com.youzan.androidsdk.hybrid.internal.ck;
import com.youzan.androidsdk.hybrid.internal.eg;
import com.youzan.androidsdk.tool.Preference;
import com.youzan.androidsdk.ui.YouzanClient;
import com.youzan.androidsdk.ui.YouzanRouterClient;

/**
 * hybrid 容器，以栈的方式管理页面
 */
public class YouzanHybrid extends FrameLayout implements YouzanClient {
    /**
     * Delay in milliseconds after construction before pageGoBack is allowed to act.
     */
    private static final int READY_DELAY_MS=2000;
    /**
     * Set on the main thread by the delayed runnable and read in pageGoBack; volatile makes that
     * write visible to any thread that reads the flag.
     */
    private volatile boolean mReady=false;
    private ck mInnerDispatcher;
    /**
     * Holds the last value passed to loadUrl, including null or empty values that are never
     * loaded.
     */
    private String mUrl;
    /**
     * Only stored and returned here.
     */
    private YouzanRouterClient mRouterClient;
    private b mLoader;

    public YouzanHybrid(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public YouzanHybrid(@NonNull Context context) {
        this(context, null);
    }

    private void init(Context context) {
        // 设置hybrid容器的内核，详见b的ˊ代理方法
        mLoader = new b(this);
        // 提前准备ck，等onAttachedToWindow回调执行注册
        ensureDispatcher(context);
        // 延迟一段时间后才允许返回操作，防止webView尚未创建时处理返回
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mReady = true;
            }
        }, READY_DELAY_MS);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 每次hybrid容器被附加到页面时，刷新会话
        Preference.renew(getContext());
        // 在hybrid容器被附加到页面时，开始分发事件
        ch.instance.ˊ(mInnerDispatcher);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 在hybrid容器被从页面分离时，停止事件分发
        ch.instance.ˋ(mInnerDispatcher);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Registration follows visibility as well as attachment, so the same register and
        // unregister calls can repeat for a state the dispatcher is already in.
        if (visibility == VISIBLE) {
            ch.instance.ˊ(mInnerDispatcher);
        } else {
            ch.instance.ˋ(mInnerDispatcher);
        }
    }

    /**
     * 页面类型，取自顶层页面
     *
     * @return 顶层页面不是YouzanClient时为0
     */
    @Override
    public int getPageType() {
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            return ((YouzanClient) frame).getPageType();
        }
        return 0;
    }

    @Override
    public boolean pageGoBack() {
        // 初始化完成前，对pageGoBack的调用请求予以拦截
        if (!mReady) return false;
        // 当前的页面，可能是native或者h5，采用通用接口解耦
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            YouzanClient top = (YouzanClient) frame;
            // Example: with two children and a top page that cannot go back, the top child is
            // removed and true is returned; with one such child, false is returned so the caller
            // handles back itself.
            if (top.pageCanGoBack()) {
                // 直接执行返回操作即可
                return top.pageGoBack();
            } else if (getChildCount() > 1) {
                // 顶层页面不能返回时，移除栈顶页面
                removeViewAt(getChildCount() - 1);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean pageCanGoBack() {
        // Unlike pageGoBack, this ignores mReady, so during the first two seconds it can report
        // true while pageGoBack still returns false.
        if (getChildCount() > 1) {
            return true;
        } else {
            View frame = getTopFrame();
            if (frame instanceof YouzanClient) {
                return ((YouzanClient) frame).pageCanGoBack();
            }
        }
        return false;
    }

    /**
     * 分享当前顶层页面
     */
    @Override
    public void sharePage() {
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            ((YouzanClient) frame).sharePage();
        }
    }

    /**
     * 文件选择后的回调，交给顶层页面处理
     *
     * @param requestCode 保持不变
     * @param data        保持不变
     */
    @Override
    public boolean receiveFile(int requestCode, Intent data) {
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            return ((YouzanClient) frame).receiveFile(requestCode, data);
        }
        return false;
    }

    /**
     * 加载url进入页面
     *
     * @param url 有赞返回的h5页面链接地址
     */
    @Override
    public void loadUrl(String url) {
        mUrl = url;
        // isEmpty covers both null and "", so neither value reaches the loader.
        if(!TextUtils.isEmpty(mUrl)){
            // 交给b解析并加载url
            mLoader.ˊ(getContext(), url);
        }
    }

    // 获得当前顶层页面的title
    @Override
    public String getTitle() {
        // Same lookup as getTopFrame, done inline here.
        View frame = getChildAt(getChildCount() - 1);
        if (frame instanceof YouzanClient) {
            return ((YouzanClient) frame).getTitle();
        } else {
            return null;
        }
    }

    @Override
    public String getUrl() {
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            return ((YouzanClient) frame).getUrl();
        } else {
            return null;
        }
    }

    @Override
    public void sync(YouzanToken token) {
        // 先同步WebUtil中的token，再同步顶层页面
        WebUtil.sync(getContext(), token);

        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            ((YouzanClient) frame).sync(token);
        }
    }

    @Override
    public void reload() {
        View frame = getTopFrame();
        if (frame instanceof YouzanClient) {
            ((YouzanClient) frame).reload();
        }
    }

    @Override
    public void subscribe(Event event) {
        // 将事件添加到分发器
        mInnerDispatcher.add(event);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return c.e.ˋ(this, direction);
    }

    // 返回页面顶级frame
    public View getTopFrame() {
        // With no children, getChildAt(-1) returns null, so every delegating method fails its
        // instanceof test and does nothing or returns null, false or 0.
        return getChildAt(getChildCount() - 1);
    }

    private void ensureDispatcher(Context context) {
        // Creates the dispatcher only once, so later calls keep the events already added.
        if (mInnerDispatcher == null) {
            mInnerDispatcher = new ck(context);
        }
    }

    /**
     * 设置外部实现的页面路由
     * @param client 实现用于接管页面路由
     */
    public void setPageRouterClient(YouzanRouterClient client) {
        mRouterClient = client;
    }

    public YouzanRouterClient getPageRouterClient() {
        return mRouterClient;
    }

    /**
     * 设置图片加载框架
     * @param factory 图片加载工厂
     */
    public static void setImageLoaderFactory(ImageLoaderFactory factory) {
        // Static, so it is set without any container instance.
        eg.ᒾ().ˊ(factory);
    }
}
