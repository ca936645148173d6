package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uni-app runtime's base Application: hands itself to DCLoudApplicationImpl.
 */
public class DCloudApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DCLoudApplicationImpl.self().setContext(this);
    }
}
