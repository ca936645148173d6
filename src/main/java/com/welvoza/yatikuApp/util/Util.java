/*
 * Two static helpers: a readable free-space figure for the app's files partition, and a remote
 * file's size from a HEAD request.
 */
package com.welvoza.yatikuApp.util;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class Util {

    /** Free space of the app's data partition as text, e.g. "1.52GB". */
    public static String getFreeDataStorage(Context context) {
        double bytes = context.getFilesDir().getUsableSpace();
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit reaches TB. For example,
        // 1,632,000,000 bytes becomes 1,593,750 KB, then about 1556.4 MB, then about 1.52 GB,
        // formatted as "1.52GB".
        while (bytes >= 1024 && unit < units.length - 1) {
            bytes /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", bytes, units[unit]);
    }

    /** The url's Content-Length, 0 when unknown. */
    public static long getFileLength(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // Any non-2xx status gives 0, as do a timeout, any other exception, and an unknown
            // length, where -1 is clamped by max.
            if (connection.getResponseCode() / 100 != 2) {
                return 0;
            }
            return Math.max(0, connection.getContentLengthLong());
        } catch (Exception e) {
            return 0;
        } finally {
            // Disconnecting in finally releases the connection on every return path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
