/*
 * Background service that starts queued downloads on a schedule. onStartCommand creates the static
 * single-thread executor when it is absent or shut down. The scheduled task checks for Wi-Fi, asks
 * FileDownloaderManager whether another task may run, and starts each waiting record that has no
 * task yet, each with its own FileDownLoaderCallBack. onDestroy shuts the executor down, so a
 * later start builds a new one.
 */
package com.welvoza.yatikuApp.video.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welvoza.yatikuApp.util.NetWorkHelper;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 下载队列服务
 */
public class DownloadService extends Service {

    private static final String TAG = "download-service";

    private FileDownloadService fileDownloadService;

    /**
     * Static, so the check in onStartCommand sees an executor made by an earlier instance.
     */
    private static ScheduledExecutorService DOWNLOAD_EXECUTOR; //下载线程池
    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it only runs through startService.
        return null;
    }

    @Override
    public void onCreate() {
        this.fileDownloadService = new FileDownloadService(getApplicationContext());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without this check, every startService would add another repeating schedule.
        if (DOWNLOAD_EXECUTOR == null || DOWNLOAD_EXECUTOR.isShutdown() || DOWNLOAD_EXECUTOR.isTerminated())
            initExecutor();
        return super.onStartCommand(intent, flags, startId);
    }

    private void initExecutor(){
        DOWNLOAD_EXECUTOR = Executors.newScheduledThreadPool(1);
        // Every 10 s after a 10 s delay: on Wi-Fi only, start waiting items while executeAble()
        // allows another one.
        DOWNLOAD_EXECUTOR.scheduleAtFixedRate(() -> {
            if (NetWorkHelper.isWifiDataEnable(getApplicationContext())) {
                if (FileDownloaderManager.executeAble()) {
                    List<DownLoadBean> waitDownList = fileDownloadService.getWaitDownList();
                    for (DownLoadBean waitDown : waitDownList){
                        // executeAble is checked again for each record, so starting stops once the
                        // limit is reached partway through the list.
                        if (!FileDownloaderManager.existTask(waitDown.getId()) && FileDownloaderManager.executeAble()) {// 不存在那么创建
                            Log.w(TAG,"开始下载:" + waitDown.getTitle());
                            FileDownloaderManager.startDownLoadTask(waitDown, new FileDownLoaderCallBack(getApplicationContext()));
                        }
                    }
                } else
                    Log.w(TAG,"队列已满");
            }
        },10,10, TimeUnit.SECONDS);
    }

    @Override
    public void onDestroy() {
        // shutdown cancels future runs but lets a run already in progress finish; the executor is
        // null if no start command ever arrived.
        if (DOWNLOAD_EXECUTOR != null)
            DOWNLOAD_EXECUTOR.shutdown();
        super.onDestroy();
    }
}
