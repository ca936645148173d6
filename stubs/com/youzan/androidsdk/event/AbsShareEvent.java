package com.youzan.androidsdk.event;

import android.content.Context;

import com.youzan.androidsdk.model.goods.GoodsShareModel;

/**
 * Stand-in for the shop SDK's event that YouzanBrowser fires when the page is shared.
 */
public abstract class AbsShareEvent {
    public abstract void call(Context context, GoodsShareModel data);
}
