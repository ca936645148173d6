package com.youzan.androidsdk.event;

import android.content.Context;

/**
 * Stand-in for the shop SDK's event that YouzanBrowser fires when the page asks for the shop's sign-in (never fired here: no sign-in service).
 */
public abstract class AbsAuthEvent {
    public abstract void call(Context context, boolean needLogin);
}
