/*
 * A FrameLayout subclass that adds no behaviour; its two constructors pass straight to
 * FrameLayout, so it can be built in code or inflated from XML.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SileFrameLayout extends FrameLayout {
    public SileFrameLayout(@NonNull Context context) {
        super(context);
    }

    public SileFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
