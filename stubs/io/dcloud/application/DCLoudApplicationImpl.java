package io.dcloud.application;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime's application holder: keeps the Application that
 * DCloudApplication handed it.
 */
public class DCLoudApplicationImpl {
    private static final DCLoudApplicationImpl SELF = new DCLoudApplicationImpl();
    private Context context;

    public static DCLoudApplicationImpl self() {
        return SELF;
    }

    void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
