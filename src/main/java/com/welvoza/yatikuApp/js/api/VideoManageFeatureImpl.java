/*
 * Exposes video download management to the DCloud JavaScript side as static methods of a
 * StandardFeature. Calls turn numeric ids into strings and work on download records through one
 * shared FileDownloadService, built on first use with the calling activity; pausing goes through
 * FileDownloaderManager. Batch adds run their saves on a fixed pool of ten threads and track
 * in-flight ids in PENDING_SAVES. Lists go back to the script as JSON strings built with fastjson.
 */
package com.welvoza.yatikuApp.js.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.welvoza.yatikuApp.model.DownloadItem;
import com.welvoza.yatikuApp.model.DownloadLesson;
import com.welvoza.yatikuApp.util.Util;
import com.welvoza.yatikuApp.video.DownManageActivity;
import com.welvoza.yatikuApp.video.download.DownLoadBean;
import com.welvoza.yatikuApp.video.download.FileDownloadService;
import com.welvoza.yatikuApp.video.download.FileDownloaderManager;

import io.dcloud.common.DHInterface.StandardFeature;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoManageFeatureImpl extends StandardFeature {
    private final static String TAG = "VideoManageFeatureImpl";
    /**
     * Created lazily under the class lock by getExecutorService and reused by every later batch.
     */
    private static ExecutorService executorService;
    /**
     * Keeps the context it was first built with; later calls from other activities reuse it.
     */
    private static FileDownloadService fileService;
    /** Item ids whose save has been submitted and not yet finished. */
    private static final Set<String> PENDING_SAVES = ConcurrentHashMap.newKeySet();

    private static FileDownloadService getFileService(Context context){
        if(fileService == null){
            fileService = new FileDownloadService(context);
        }
        return fileService;
    }


    private static synchronized  ExecutorService getExecutorService(){
        if(executorService == null) {
            // At most ten saves run at once; further submissions wait in the pool's queue.
            executorService = Executors.newFixedThreadPool(10);
        }
        return executorService;
    }


    //输出js日志
    public static void console(Activity activity, String data){
        Log.i(TAG, "js-console:" + data);
    }


    //进入videoManage
    public static synchronized void toVideoManage(Activity activity, int lessonId){
        Intent intent = new Intent(activity, DownManageActivity.class);//DownManageActivity
        // DownManageActivity gets the lesson id as a string extra, not an int.
        intent.putExtra("lessonId", String.valueOf(lessonId));
        activity.startActivity(intent);
    }

    //获取视频下载状态
    public static int getVideoDownloadState(Activity activity, int itemId){
        DownLoadBean downLoadBean = getFileService(activity).getDownloadById(String.valueOf(itemId));
        if(downLoadBean != null){
            // Returns the stored download type; -1 means no record exists for this item id.
            return downLoadBean.getDownType();
        }else{
            return -1;
        }
    }


    //下载视频
    public static synchronized void downloadVideo(Activity activity, String url, String filename, String videoTitle, int lessonId, int newItemId){
        DownLoadBean downloadById = getFileService(activity).getDownloadById(String.valueOf(newItemId));
        if(downloadById == null){
            // Files go to a downloads folder beside the app's external files dir: a dir of
            // /x/files gives /x/downloads.
            String parent = activity.getExternalFilesDir("").getParent();
            String downloadPath = parent + "/downloads";
            // Runs on the calling thread, unlike the batch path; the item id becomes the record id
            // the other methods look up.
            getFileService(activity).save(url, String.valueOf(newItemId), videoTitle, downloadPath, filename,String.valueOf(lessonId));
            Toast.makeText(activity,  videoTitle + "添加下载任务成功,将在wifi状态下载视频", Toast.LENGTH_SHORT).show();
        }else{
            // An existing record in any state blocks a new one.
            Toast.makeText(activity,  videoTitle + "已经存在缓存", Toast.LENGTH_SHORT).show();
        }
    }

    //添加下载任务列表
    public static synchronized int downloadVideoList(Activity activity, String data){
        int addItemCount = 0;
        try {
            Log.i(TAG, "downloadVideoList-data:" + data);

            // data must be a JSON array of items; a parse error or a null list lands in the catch
            // below and returns 0.
            List<DownloadItem> downloadItemList = JSON.parseArray(data, DownloadItem.class);
            for (DownloadItem item : downloadItemList) {
                //获取任务，若无  则添加
                DownLoadBean downLoadBean = getFileService(activity).getDownloadById(String.valueOf(item.getItemId()));
                // The record check and PENDING_SAVES.add together skip items that are stored or
                // still being saved; add returns false for an id already pending.
                if(downLoadBean == null && PENDING_SAVES.add(String.valueOf(item.getItemId()))){
                    ExecutorService executorService = getExecutorService();
                    // Saves run on the pool, so the count and the toast report submitted tasks,
                    // not finished saves. An item id is submitted once until its save is done,
                    // even when it appears twice in one list or in a call made meanwhile.
                    executorService.submit(()->{
                        String parent = activity.getExternalFilesDir("").getParent();
                        String downloadPath = parent + "/downloads";
                        getFileService(activity).save(item.getUrl(), String.valueOf(item.getItemId()), item.getTitle(), downloadPath, item.getFilename(), String.valueOf(item.getLessonId()));
                        PENDING_SAVES.remove(String.valueOf(item.getItemId()));
                    });
                    addItemCount ++;
                }
                //判断任务是否已暂停，若有，则从暂停列表中删除
                if(FileDownloaderManager.PAUSE_LIST.contains(item.getItemId().toString())){
                    // Runs for every listed item, new or already stored, so listing a paused item
                    // again drops its paused task and its pause mark.
                    FileDownloaderManager.removeTask(item.getItemId().toString());
                    FileDownloaderManager.PAUSE_LIST.remove(item.getItemId().toString());
                }
            }
            Toast.makeText(activity, "添加" + addItemCount + "个任务成功,将在wifi状态下载视频", Toast.LENGTH_SHORT).show();
            return addItemCount;
        } catch (Exception e) {
            // Saves submitted before the exception still run.
            Toast.makeText(activity, "下载失败:" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            Log.e(TAG, "下载失败");
            return 0;
        }
    }

    //下载/下载队列列表
    public static String getDownloadList(Activity activity, String data){
        Log.i(TAG, "getLessonItemList-lessonId:" + "1112");
        // Returns the lesson list from FileDownloadService as a JSON array.
        List<DownloadLesson> list = getFileService(activity).getLessonList();
        return JSON.toJSONString(list);
    }

    // 下载/下载队列列表
    public static String getLessonItemList(Activity activity, int lessonId){
        Log.i(TAG, "getLessonItemList-lessonId:" + lessonId);
        List<DownLoadBean> list = getFileService(activity).getLessonList(String.valueOf(lessonId));
        return JSON.toJSONString(list);
    }
    //已下载列表
    public static String getDownloadedItemList(Activity activity, int lessonId){
        Log.i(TAG, "getDownloadedItemList-lessonId:" + lessonId);
        // DOWNLOADED selects the downloaded items, the same filter used by
        // deleteDownloadedByLessonId.
        List<DownLoadBean> list = getFileService(activity).getLessonItemByType(String.valueOf(lessonId), String.valueOf(DownLoadBean.DOWNLOADED));
        return JSON.toJSONString(list);
    }
    //正在下载列表
    public static String getDownloadingItemList(Activity activity, int lessonId) {
        Log.i(TAG, "getDownloadingItemList-lessonId:" + lessonId);
        List<DownLoadBean> list = getFileService(activity).getDownloadingItemList(String.valueOf(lessonId));
        return JSON.toJSONString(list);
    }

    //删除下载/已下载
    public static  void deleteByItemId(Activity activity, int itemId) {
        getFileService(activity).deleteByPId(String.valueOf(itemId));
    }

    //删除正在下载
    public static  void deleteDownloadingByLessonId(Activity activity, int lessonId) {
        Log.i(TAG, "deleteDownloadingByLessonId-lessonId:" + lessonId);
        List<DownLoadBean> list = getFileService(activity).getDownloadingItemList(String.valueOf(lessonId));
        if(list != null){
            for (DownLoadBean downLoadBean : list) {
                // Deletes one record at a time through deleteByPId with each bean's id, the same
                // id form deleteByItemId uses; a null list deletes nothing.
                getFileService(activity).deleteByPId(String.valueOf(downLoadBean.getId()));
            }
        }
    }

    //删除已下载列表
    public static void deleteDownloadedByLessonId(Activity activity, int lessonId) {
        Log.i(TAG, "deleteDownloadedByLessonId-lessonId:" + lessonId);
        // Same per-record delete as above, over the DOWNLOADED items only.
        List<DownLoadBean> list = getFileService(activity).getLessonItemByType(String.valueOf(lessonId), String.valueOf(DownLoadBean.DOWNLOADED));
        if(list != null){
            for (DownLoadBean downLoadBean : list) {
                getFileService(activity).deleteByPId(String.valueOf(downLoadBean.getId()));
            }
        }
    }
    //暂停视频下载
    public static  void pauseByItemId(Activity activity, int itemId){
        // Pauses by item id; if the id is kept in PAUSE_LIST, a later downloadVideoList that lists
        // the item removes it from there.
        FileDownloaderManager.pause(String.valueOf(itemId));
    }
    //暂停正在下载
    public static  void pauseDownloadingByLessonId(Activity activity, int lessonId) {
        Log.i(TAG, "deleteDownloadingByInfoId-lessonId:" + lessonId);
        List<DownLoadBean> list = getFileService(activity).getDownloadingItemList(String.valueOf(lessonId));
        if(list != null){
            for (DownLoadBean downLoadBean : list) {
                // Pauses each downloading item of the lesson by its record id.
                FileDownloaderManager.pause(String.valueOf(downLoadBean.getId()));
            }
        }
    }

    // 获取本地播放地址
    public static synchronized String  getLocalVideoPath(Activity activity, int newItemId){
        // Path of the stored video file for this item as FileDownloadService keeps it.
        String path  = getFileService(activity).getVideoPath(String.valueOf(newItemId));
        return path;
    }
    //停止播放视频
    public static synchronized void stopPlay(Activity activity, int newItemId){
        // Hands the item id to encryptionVideo; it shares the class lock with getLocalVideoPath,
        // so the two never run at the same time.
        getFileService(activity).encryptionVideo(String.valueOf(newItemId));
    }


    // 剩余空间
    public static String getFreeDataStorage(Activity activity){
        // Free storage as text from Util, passed straight to the script.
        String freeData = Util.getFreeDataStorage(activity);
        return freeData;
    }

}
