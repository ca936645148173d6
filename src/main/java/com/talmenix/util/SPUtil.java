/*
 * Wraps one private SharedPreferences file, opened by name in the constructor; reads return
 * defValue for absent keys, and writes are committed asynchronously through apply.
 */
package com.talmenix.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file of the given name.
 */
public class SPUtil {
    private final SharedPreferences preferences;

    public SPUtil(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
