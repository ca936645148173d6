package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the uni-app runtime's page handle that native plugins are given.
 */
public interface IWebview {
    Activity getActivity();

    Context getContext();

    /** Runs JavaScript in the page; JSUtil hands its callbacks to the page through this. */
    void evalJS(String js);
}
