package com.youzan.androidsdk.event;

import android.content.Context;

/**
 * Stand-in for the shop SDK's event that YouzanBrowser fires when a page has finished loading.
 */
public abstract class AbsStateEvent {
    public abstract void call(Context context);
}
