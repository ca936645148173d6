package com.welvoza.yatikuApp.listener;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the user when the app has left the foreground: when the last started activity stops.
 */
public class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {
    private static Application registeredWith;
    private final Set<Activity> started = new HashSet<>();

    /** Registers a listener with the application once, however often it is called. */
    public static synchronized void register(Application application) {
        if (registeredWith != application) {
            registeredWith = application;
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started.add(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before this listener was registered is not counted.
        if (started.remove(activity) && started.isEmpty()) {
            Toast.makeText(activity.getApplicationContext(), "应用已进入后台运行", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
