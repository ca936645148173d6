package com.talmenix.util;

import android.os.Build;

public class Util {

    /** The phone's maker and Android version, e.g. "Xiaomi Android 13". */
    public static String getSystem() {
        return Build.MANUFACTURER + " Android " + Build.VERSION.RELEASE;
    }
}
