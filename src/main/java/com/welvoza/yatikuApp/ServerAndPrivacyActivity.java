/*
 * Gates app start on the user's consent to the service agreement and privacy policy. onCreate
 * reads a stored boolean; once it is true, toMui starts the DCloud entry activity and the download
 * service, sets up the shared downloader, and finishes this screen. Otherwise the consent layout
 * is shown. Agreeing stores the flag and goes on through toMui, refusing just finishes, and the
 * two text links open WebViewActivity with a URL and a title.
 */
package com.welvoza.yatikuApp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.welvoza.yatikuApp.listener.ActivityLifecycleListener;
import com.welvoza.yatikuApp.video.download.DownloadService;

import okhttp3.OkHttpClient;

import io.dcloud.PandoraEntry;
import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.application.QkDCloudApplication;

public class ServerAndPrivacyActivity extends Activity {

    /**
     * Used both as the SharedPreferences file name and as the key of the consent flag inside it.
     */
    private final static String AGREE_STATE_DATA = "AGREE_STATE_DATA";
    private static OkHttpClient OK_HTTP_CLIENT;

    //拒绝按钮
    private Button notAgreeBtn;
    //同意按钮
    private Button agreeBtn;
    //用户协议
    private TextView userServiceTv;
    //隐私协议
    private TextView privacyTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //判断是否已经同意
        SharedPreferences sharedPreferences = this.getSharedPreferences(AGREE_STATE_DATA,
                Context.MODE_PRIVATE); //私有数据
        // A missing flag reads as false, so a first launch or cleared app data shows the consent
        // screen.
        boolean status = sharedPreferences.getBoolean(AGREE_STATE_DATA, false);
        if(status){
            // toMui ends with finish(), which does not return from onCreate: the layout and
            // listeners below are still set up before the activity closes.
            toMui();
        }
        setContentView(R.layout.activity_web_view);
        notAgreeBtn = findViewById(R.id.notAgree);
        agreeBtn = findViewById(R.id.agree);
        userServiceTv = findViewById(R.id.userSerivice);
        privacyTv = findViewById(R.id.privacy);
        initClickListener();
    }

    private void initClickListener(){
        // Refusing stores nothing, so the consent screen appears again on the next launch.
        notAgreeBtn.setOnClickListener(v -> {
            this.finish();
        });
        agreeBtn.setOnClickListener(v -> {
            SharedPreferences sharedPreferences=getSharedPreferences(AGREE_STATE_DATA,
                    MODE_PRIVATE);
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor editor=sharedPreferences.edit();//获取编辑器
            editor.putBoolean(AGREE_STATE_DATA, true);
            // commit() writes synchronously, so the flag is on disk before toMui leaves this
            // activity.
            editor.commit();
            toMui();
        });
        userServiceTv.setOnClickListener(v -> {
            toWebView(ServerAndPrivacyActivity.this.getString(R.string.server_url), "用户协议");
        });
        privacyTv.setOnClickListener(v -> {
            toWebView(ServerAndPrivacyActivity.this.getString(R.string.privacy_url), "隐私政策");
        });
    }

    /**
     * WebViewActivity receives the page to load in the extra "url" and its heading in "title".
     */
    private void toWebView(String url, String title){
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.setClass(getApplicationContext(), WebViewActivity.class);
        startActivity(intent);
    }

    /**
     * DCloud is initialised before its entry activity starts; the lifecycle callbacks and
     * downloader setup need DCloud's application context.
     */
    private void toMui(){
        OK_HTTP_CLIENT = new OkHttpClient();
        QkDCloudApplication.init();
        Intent intent2 = new Intent();
        intent2.setClass(getApplicationContext(), PandoraEntry.class);
        startActivity(intent2);
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        // The lifecycle callbacks and the downloader are tied to the application context from
        // DCLoud, so they outlive this activity. The callbacks are registered once per process.
        Application application = (Application)DCLoudApplicationImpl.self().getContext();
        ActivityLifecycleListener.register(application);
        FileDownloadUrlConnection.Configuration connectionConfig = new FileDownloadUrlConnection.Configuration()
                // set connection timeout.
                .connectTimeout(15_000) // 15s
                // set read timeout.
                .readTimeout(15_000); // 15s
        // Every download connection gets the connect and read timeouts above; commit() applies the
        // setup.
        FileDownloader.setupOnApplicationOnCreate(application)
                .connectionCreator(new FileDownloadUrlConnection
                        .Creator(connectionConfig))
                .commit();
        this.finish();
    }
}
