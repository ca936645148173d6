/*
 * Receives FileDownloaderManager events for one download id and writes them through
 * FileDownloadService. pending and pause store PRE_DOWNLOAD, progress stores DOWNLOADING with the
 * byte counts, and completed stores DOWNLOADED, frees the slot, then encrypts the video. error
 * only frees the slot, and warn does nothing.
 */
package com.welvoza.yatikuApp.video.download;

import android.content.Context;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;

public class FileDownLoaderCallBack implements FileDownloaderManager.FileDownLoaderCallBack {

    private static final String TAG = "download-callback";

    FileDownloadService fileService;

    public FileDownLoaderCallBack(Context context) {
        // DownloadService creates a new callback for each task, so each task gets its own
        // FileDownloadService.
        fileService = new FileDownloadService(context);
    }

    @Override
    public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes, String id) {
        Log.i(TAG, "开始下载:" + id + ";totalBytes:" + totalBytes + ";soFarBytes:" + soFarBytes);
        // Unlike progress and pause, this stores no total size.
        fileService.updateByItemId(id, DownLoadBean.PRE_DOWNLOAD, soFarBytes);
    }

    @Override
    public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes, String id) {

        Log.i(TAG, "正在下载:" + id + ";totalBytes:" + totalBytes + ";soFarBytes:" + soFarBytes);
        fileService.updateByItemId(id, totalBytes, DownLoadBean.DOWNLOADING, soFarBytes);
    }

    @Override
    public void completed(BaseDownloadTask task, String id) {
        Log.i(TAG, "下载完成:" + id);
        fileService.updateDownLoadType(id, String.valueOf(DownLoadBean.DOWNLOADED));
        // 释放队列
        FileDownloaderManager.removeTask(id);
        fileService.encryptionVideo(id);
    }

    @Override
    public void pause(BaseDownloadTask task, int soFarBytes, int totalBytes,  String id) {
        Log.i(TAG, "暂停:" + id);
        fileService.updateByItemId(id, totalBytes, DownLoadBean.PRE_DOWNLOAD, soFarBytes);
    }

    @Override
    public void error(BaseDownloadTask task, Throwable e, String id) {
        // The stored state is not changed here; only the slot is freed.
        FileDownloaderManager.removeTask(id);
    }

    @Override
    public void warn(BaseDownloadTask task, String id) {
    }
}
