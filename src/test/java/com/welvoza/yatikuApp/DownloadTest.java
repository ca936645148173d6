/*
 * Tests lesson video downloads end to end against a local BackendServer that serves files from a
 * temporary directory. Tasks are added through VideoManageFeatureImpl calls made over the host's
 * bridge and recorded per lesson by FileDownloadService. They are read back by item id as a
 * DownLoadBean state, where -1 means no record. Downloads run only after consent and on Wi-Fi, and
 * at most three run at once. A stored file's first 30 bytes are scrambled under a per-file key
 * from LessonDownInfoDao: getLocalVideoPath restores the file, stopPlay scrambles it again, and
 * DownManageActivity is checked against the same records.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.talmenix.util.HttpUtil;
import com.welvoza.yatikuApp.dao.LessonDownInfoDao;
import com.welvoza.yatikuApp.js.api.VideoManageFeatureImpl;
import com.welvoza.yatikuApp.video.DownManageActivity;
import com.welvoza.yatikuApp.video.download.DownLoadBean;
import com.welvoza.yatikuApp.video.download.FileDownloadService;
import com.welvoza.yatikuApp.video.download.FileDownloaderManager;

import backend.BackendServer;

import io.dcloud.PandoraEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

/** Lesson video downloads: the JS calls, the background queue and the download manager screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final AppHost host = new AppHost();
    private Path served;
    private BackendServer server;
    private Activity runtime;

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("served");
        server = new BackendServer(served);
        // Points HttpUtil at this test's server, so the API requests the download code makes reach
        // it.
        HttpUtil.setBaseUrl(server.apiUrl());
        // This activity is the context passed to every plugin call below.
        runtime = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // Each test is a fresh install: the plugin's service must not keep the last test's database.
        ReflectionHelpers.setStaticField(VideoManageFeatureImpl.class, "fileService", null);
    }

    @After
    public void tearDown() {
        // Stops the services the host started before the server closes, so no download keeps
        // running into the next test.
        host.stopServices();
        server.close();
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives each file fixed bytes, and the queue test's sizes
        // 300000 to 300003 make each file's bytes different.
        new Random(size).nextBytes(bytes);
        Files.write(served.resolve(name), bytes);
        return bytes;
    }

    private void add(int itemId, String name, int lessonId) throws Exception {
        host.bridgeCall(() -> {
            // The title is built from the item id, and the toasts checked below quote it.
            VideoManageFeatureImpl.downloadVideo(runtime, server.fileUrl(name), name, "第" + itemId + "节", lessonId, itemId);
            return null;
        });
    }

    /**
     * Gives -1 for an item with no record, otherwise a DownLoadBean state constant.
     */
    private int state(int itemId) {
        return VideoManageFeatureImpl.getVideoDownloadState(runtime, itemId);
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi or mobile one, and the queue is
        // expected to hold while the network is mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void addingRecordsEachItemOnce() throws Exception {
        serve("a.mp4", 1000);
        add(901, "a.mp4", 9);
        // newToasts returns only the toasts shown since its last call, so each check sees just the
        // preceding add's toast.
        assertEquals(Arrays.asList("第901节添加下载任务成功,将在wifi状态下载视频"), host.newToasts());
        assertEquals(DownLoadBean.WAIT, state(901));
        assertEquals(-1, state(902));
        add(901, "a.mp4", 9);
        // A second add of the same item id makes no new record and only toasts.
        assertEquals(Arrays.asList("第901节已经存在缓存"), host.newToasts());

        String items = "[{\"itemId\":901,\"url\":\"" + server.fileUrl("a.mp4") + "\",\"title\":\"a\",\"filename\":\"a.mp4\",\"lessonId\":9},"
                + "{\"itemId\":902,\"url\":\"" + server.fileUrl("b.mp4") + "\",\"title\":\"b\",\"filename\":\"b.mp4\",\"lessonId\":9}]";
        // The list call returns how many items it added: 901 is already recorded, so only 902
        // counts, giving 1.
        assertEquals(1, host.bridgeCall(() -> VideoManageFeatureImpl.downloadVideoList(runtime, items)));
        assertEquals(Arrays.asList("添加1个任务成功,将在wifi状态下载视频"), host.newToasts());
        // The list's new record is awaited instead of checked at once.
        host.await(() -> state(902) == DownLoadBean.WAIT);
        // Truncated JSON adds nothing, returns 0 and toasts a failure message.
        assertEquals(0, host.bridgeCall(() -> VideoManageFeatureImpl.downloadVideoList(runtime, "[{\"itemId\":")));
        assertTrue(host.newToasts().get(0).startsWith("下载失败:"));

        JSONArray rows = JSON.parseArray(VideoManageFeatureImpl.getLessonItemList(runtime, 9));
        assertEquals(2, rows.size());
        // a.mp4 reports 1000 because the server holds 1000 bytes for it; b.mp4 was never served
        // and reports 0.
        assertEquals(1000, rows.getJSONObject(0).getIntValue("maxSize"));
        assertEquals(0, rows.getJSONObject(1).getIntValue("maxSize"));
    }

    @Test
    public void listsPerLessonAndState() throws Exception {
        add(901, "a.mp4", 9);
        add(902, "b.mp4", 9);
        add(1201, "c.mp4", 12);
        FileDownloadService files = new FileDownloadService(runtime);
        files.updateByItemId("901", 2048, DownLoadBean.DOWNLOADED, 2048);
        files.updateByItemId("902", 1000, DownLoadBean.DOWNLOADING, 250);

        // An empty argument lists every lesson, and items in lessons 9 and 12 give 2 entries.
        JSONArray lessons = JSON.parseArray(VideoManageFeatureImpl.getDownloadList(runtime, ""));
        assertEquals(2, lessons.size());
        // The test does not rely on lesson order and picks lesson 9 by its id.
        JSONObject nine = lessons.getJSONObject(lessons.getJSONObject(0).getString("lessonId").equals("9") ? 0 : 1);
        assertEquals(2, nine.getIntValue("lessonCount"));
        // Lesson sizes are sums over the lesson's items: size is 2048 + 1000 = 3048, downloaded
        // bytes are 2048 + 250 = 2298, and only 901 is DOWNLOADED, so the downloaded count is 1.
        assertEquals(3048, nine.getLongValue("size"));
        assertEquals(2298, nine.getLongValue("downloadedSize"));
        assertEquals(1, nine.getIntValue("downloadedLessonCount"));

        assertEquals("901", JSON.parseArray(VideoManageFeatureImpl.getDownloadedItemList(runtime, 9)).getJSONObject(0).getString("id"));
        JSONArray downloading = JSON.parseArray(VideoManageFeatureImpl.getDownloadingItemList(runtime, 9));
        assertEquals(1, downloading.size());
        assertEquals(250, downloading.getJSONObject(0).getIntValue("downLoadSize"));
        assertEquals(DownLoadBean.DOWNLOADING, state(902));
    }

    @Test
    public void queueDownloadsOnWifiThreeAtATimeAndScramblesThem() throws Exception {
        byte[][] videos = new byte[4][];
        for (int i = 0; i < 4; i++) {
            videos[i] = serve("v" + i + ".mp4", 300_000 + i);
            add(900 + i, "v" + i + ".mp4", 9);
        }
        // Starts on mobile data, so the queue should hold every task.
        wifi(false);
        Activity consent = host.launch(new Intent(host.app, ServerAndPrivacyActivity.class));
        consent.findViewById(R.id.agree).performClick();
        // Consent starts the download side of the app, and hostFileDownloader lets the downloader
        // run inside the test host.
        host.hostFileDownloader();
        // After 11 seconds on mobile data the first item is still waiting.
        host.pumpFor(11_000);
        assertEquals(DownLoadBean.WAIT, state(900));

        wifi(true);
        // Once Wi-Fi is on, the first three finish while the fourth still waits, which is the
        // three-at-a-time limit.
        host.await(20_000, () -> state(900) == DownLoadBean.DOWNLOADED && state(901) == DownLoadBean.DOWNLOADED && state(902) == DownLoadBean.DOWNLOADED);
        assertEquals(DownLoadBean.WAIT, state(903));

        File file = new File(runtime.getExternalFilesDir("").getParent() + "/downloads", "v0.mp4");
        byte[] stored = Files.readAllBytes(file.toPath());
        String key = new LessonDownInfoDao(runtime).getVideoKey("v0.mp4");
        assertEquals(30, key.length());
        // Only the head is scrambled: the first 30 bytes differ from the served file, the rest
        // match, and the key is 30 characters long.
        assertFalse(Arrays.equals(Arrays.copyOf(videos[0], 30), Arrays.copyOf(stored, 30)));
        assertArrayEquals(Arrays.copyOfRange(videos[0], 30, videos[0].length), Arrays.copyOfRange(stored, 30, stored.length));

        // Asking for the local path restores the file in place: its bytes equal the served ones
        // and the stored key becomes empty.
        assertEquals(file.getPath(), VideoManageFeatureImpl.getLocalVideoPath(runtime, 900));
        assertArrayEquals(videos[0], Files.readAllBytes(file.toPath()));
        assertEquals("", new LessonDownInfoDao(runtime).getVideoKey("v0.mp4"));
        // Stopping playback scrambles the file again under a new key.
        VideoManageFeatureImpl.stopPlay(runtime, 900);
        assertNotEquals(key, new LessonDownInfoDao(runtime).getVideoKey("v0.mp4"));
        assertFalse(Arrays.equals(videos[0], Files.readAllBytes(file.toPath())));
        // An item that was never downloaded has no local path.
        assertNull(VideoManageFeatureImpl.getLocalVideoPath(runtime, 903));
    }

    @Test
    public void pauseAndDelete() throws Exception {
        add(901, "a.mp4", 9);
        add(902, "b.mp4", 9);
        add(903, "c.mp4", 9);
        File downloads = new File(runtime.getExternalFilesDir("").getParent() + "/downloads");
        downloads.mkdirs();
        File a = new File(downloads, "a.mp4");
        // A small file at a.mp4's download location lets the delete below be seen removing it.
        Files.write(a.toPath(), new byte[]{1, 2, 3});
        // 903 is marked downloaded, so deleting downloaded items for lesson 9 removes only 903 and
        // leaves 902 waiting until the downloading delete.
        new FileDownloadService(runtime).updateDownLoadType("903", String.valueOf(DownLoadBean.DOWNLOADED));

        VideoManageFeatureImpl.pauseByItemId(runtime, 901);
        // Pausing records the item id in the manager's static pause list.
        assertTrue(FileDownloaderManager.PAUSE_LIST.contains("901"));
        VideoManageFeatureImpl.deleteByItemId(runtime, 901);
        assertFalse(a.exists());
        assertEquals(-1, state(901));
        VideoManageFeatureImpl.deleteDownloadedByLessonId(runtime, 9);
        assertEquals(-1, state(903));
        assertEquals(DownLoadBean.WAIT, state(902));
        VideoManageFeatureImpl.deleteDownloadingByLessonId(runtime, 9);
        assertEquals(-1, state(902));

        add(1201, "d.mp4", 12);
        // delete takes the lesson id as a string and drops lesson 12's records.
        new FileDownloadService(runtime).delete("12");
        assertEquals(-1, state(1201));
    }

    @Test
    public void deletingRunningTasksFreesTheirPlaces() throws Exception {
        FileDownloader.setup(host.app);
        host.hostFileDownloader();
        FileDownloadService files = new FileDownloadService(runtime);
        for (int id = 951; id <= 953; id++) {
            add(id, id + ".mp4", 9);
            // Starts each task directly with a null listener; after three the manager reports no
            // free place.
            FileDownloaderManager.startDownLoadTask(files.getDownloadById(String.valueOf(id)), null);
        }
        assertFalse(FileDownloaderManager.executeAble());
        for (int id = 951; id <= 953; id++) {
            int tid = files.getDownloadById(String.valueOf(id)).getTid();
            // deleteById uses the downloader's task id. It returns true and removes the task the
            // first time, and false when repeated.
            assertTrue(files.deleteById(tid));
            assertFalse(FileDownloaderManager.existTask(String.valueOf(id)));
            assertFalse(files.deleteById(tid));
        }
    }

    @Test
    public void manageScreenListsSelectsAndDeletes() throws Exception {
        Activity noLesson = host.launch(new Intent(host.app, DownManageActivity.class));
        // With nothing to list, the select-all tap leaves the button on its select-all label.
        noLesson.findViewById(R.id.btn_delall).performClick();
        assertEquals("全选", ((TextView) noLesson.findViewById(R.id.btn_delall)).getText().toString());
        noLesson.finish();

        add(901, "a.mp4", 9);
        add(902, "b.mp4", 9);
        add(903, "c.mp4", 12);
        add(904, "d.mp4", 12);
        FileDownloadService files = new FileDownloadService(runtime);
        // 902 has 512 of 2048 bytes, shown as 25%.
        files.updateByItemId("902", 2048, DownLoadBean.DOWNLOADING, 512);
        files.updateByItemId("903", 10, DownLoadBean.DOWNLOADED, 10);
        files.updateByItemId("904", 10, DownLoadBean.DOWNLOADED, 10);
        File downloads = new File(runtime.getExternalFilesDir("").getParent() + "/downloads");
        downloads.mkdirs();
        Files.write(new File(downloads, "c.mp4").toPath(), new byte[10]);
        // The screen opened for lesson 9 lists all four items across both lessons, and the pump
        // lets it start.
        VideoManageFeatureImpl.toVideoManage(runtime, 9);
        host.pump();
        DownManageActivity screen = host.last(DownManageActivity.class);
        // The free-space label is a number with an optional K, M, G or T before B.
        assertTrue(((TextView) screen.findViewById(R.id.tv_avail)).getText().toString().matches("可用空间：[0-9.]+[KMGT]?B"));
        RecyclerView list = screen.findViewById(R.id.list_manage);
        assertEquals(4, list.getChildCount());
        assertEquals("队列中", text(list, 0, R.id.download_state));
        assertEquals("25%", text(list, 1, R.id.download_state));
        assertEquals("已完成", text(list, 2, R.id.download_state));
        // downloaded, but its file is gone: back in the queue
        assertEquals("队列中", text(list, 3, R.id.download_state));

        TextView selectAll = screen.findViewById(R.id.btn_delall);
        // The button toggles between its select and cancel labels, with a pump after each tap for
        // the label to update.
        selectAll.performClick();
        host.pump();
        assertEquals("取消", selectAll.getText().toString());
        selectAll.performClick();
        host.pump();
        assertEquals("全选", selectAll.getText().toString());

        // Delete with nothing selected only toasts.
        screen.findViewById(R.id.btn_del).performClick();
        assertEquals("请选择要删除的视频", ShadowToast.getTextOfLatestToast());
        list.getChildAt(0).findViewById(R.id.title_id).performClick();
        // Waits 5.5 seconds of looper time, as after the later adds, so the refreshed list shows
        // the selection mark.
        host.pumpFor(5_500);
        assertEquals(R.mipmap.isselect, shadowOf(list.getChildAt(0).findViewById(R.id.isselect_id).getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.btn_del).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming the dialog deletes 901, leaving 3 rows.
        dialog.findViewById(R.id.btn_sure).performClick();
        host.pump();
        assertEquals(-1, state(901));
        assertEquals(3, list.getChildCount());

        add(905, "e.mp4", 9);
        host.pumpFor(5_500);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.list_manage)).getChildCount());
        // After the screen finishes, a new add no longer changes its list.
        screen.finish();
        host.pump();
        add(906, "f.mp4", 9);
        host.pumpFor(5_500);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.list_manage)).getChildCount());
    }

    /**
     * Reads the text of the view with the given id in one list row.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
