package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

/**
 * Stand-in for the uni-app runtime's JS helpers: builds the JS that answers a plugin callback and
 * hands it to the page, and turns return values into JS text.
 */
public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        execCallback(webview, callbackId, message, status, false, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean isJson, boolean keepCallback) {
        String value = message == null ? "null" : isJson ? message : JSONObject.quote(message);
        webview.evalJS("window.__JSUtil_callback(" + JSONObject.quote(callbackId) + ", {\"status\":" + status
                + ",\"message\":" + value + ",\"keepCallback\":" + keepCallback + "});");
    }

    public static String wrapJsVar(JSONObject value) {
        return String.valueOf(value);
    }

    public static String wrapJsVar(String value) {
        return wrapJsVar(value, true);
    }

    public static String wrapJsVar(String value, boolean isString) {
        return isString && value != null ? JSONObject.quote(value) : String.valueOf(value);
    }
}
