package com.talmenix.util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the app's backend. Each runs on a background thread and hands the response body to
 * Finish, or a failure (no answer, or an HTTP error status) to Error.
 */
public class HttpUtil {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static String baseUrl = "http://app.edu-portal.example/api/";

    public interface HttpCallbackListener {
        void Finish(String response);

        void Error(Exception e);
    }

    /** The backend's base address, e.g. "http://127.0.0.1:8080/api/". */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** Logs the user in to the shop and gets the shop cookie for this device. */
    public static void youzanLoginGetToCookie(String userId, String deviceId, HttpCallbackListener listener) {
        get("youzan/login", listener, "userId", userId, "deviceId", deviceId);
    }

    /** The shop order's trade state: a number, above 0 once paid. */
    public static void getTransactionState(String orderNo, String kdtId, HttpCallbackListener listener) {
        get("youzan/tradeState", listener, "order_no", orderNo, "kdt_id", kdtId);
    }

    /** The lesson's videos: a JSON array of objects with Id, Name and FileName. */
    public static void getLessioniVideoList(int uid, int lessonId, HttpCallbackListener listener) {
        get("lesson/videos", listener, "uid", String.valueOf(uid), "lessonId", String.valueOf(lessonId));
    }

    private static void get(String path, HttpCallbackListener listener, String... query) {
        HttpUrl base = HttpUrl.parse(baseUrl + path);
        if (base == null) {
            listener.Error(new IOException("bad backend address: " + baseUrl));
            return;
        }
        HttpUrl.Builder url = base.newBuilder();
        for (int i = 0; i < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        CLIENT.newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.Error(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    String body = r.body() == null ? "" : r.body().string();
                    if (r.isSuccessful()) {
                        listener.Finish(body);
                    } else {
                        listener.Error(new IOException("HTTP " + r.code() + " " + body));
                    }
                }
            }
        });
    }
}
