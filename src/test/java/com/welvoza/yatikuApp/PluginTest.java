/*
 * Calls PGPlugintest's entry points with JSONArray arguments, the way the runtime does, through
 * the host's bridge. Each test checks the activity a call opens, the toast it shows, or the
 * JavaScript callback it emits. Arguments usually begin with a callback id followed by an options
 * object, and calls whose object is missing or incomplete are expected to toast and open nothing.
 * The page and its activity come from host.runtimePage() before each test.
 */
package com.welvoza.yatikuApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.WindowManager;
import android.widget.VideoView;

import com.talmenix.common_lesson.activity.LessonActity;
import com.talmenix.util.HttpUtil;
import com.talmenix.util.SPUtil;
import com.talmenix.util.Util;
import com.welvoza.yatikuApp.videoActivity.LiveActivity;

import backend.BackendServer;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.nio.file.Files;

/** PGPlugintest's player, live, lesson, echo and screenshot calls, as the runtime makes them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final AppHost host = new AppHost();
    private final PGPlugintest plugin = new PGPlugintest();
    private Activity runtime;
    private IWebview page;

    @Before
    public void setUp() {
        page = host.runtimePage();
        runtime = page.getActivity();
    }

    private void call(String json, PluginCall call) throws Exception {
        // The JSON is parsed outside the bridge call, so a malformed test string fails the test
        // directly.
        JSONArray args = new JSONArray(json);
        host.bridgeCall(() -> {
            call.run(args);
            return null;
        });
    }

    /**
     * Lets each lambda pass on the checked exceptions the plugin methods declare.
     */
    interface PluginCall {
        void run(JSONArray args) throws Exception;
    }

    /**
     * The players are expected to put their VideoView as the first child of the content view.
     */
    private static VideoView findVideo(Activity activity) {
        return (VideoView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void localFileOpensThePlayer() throws Exception {
        // Argument 0 is the callback id, and argument 1 is an object whose FileName is the local
        // path.
        call("[\"cb\", {\"FileName\": \"/data/v1.mp4\"}]", args -> plugin.PluginTestFunction(page, args));
        Activity player = host.last(com.welvoza.yatikuApp.videoActivity.MainActivity.class);
        assertEquals("/data/v1.mp4", shadowOf(findVideo(player)).getVideoPath());
        assertTrue(findVideo(player).isPlaying());
    }

    @Test
    public void localFileWithoutObjectToastsAndOpensNothing() throws Exception {
        call("[\"cb\"]", args -> plugin.PluginTestFunction(page, args));
        assertTrue(host.launched.isEmpty());
        // With no object, the toast carries the JSONArray index error message.
        assertEquals("Index 1 out of range [0..1)", host.newToasts().get(0));
    }

    @Test
    public void networkVideoResumesFromStoredProgress() throws Exception {
        DBservice db = new DBservice(runtime);
        // Stores progress 42 for vid 7 on lesson 3. The player then starts at 42 seconds, so the
        // position reads 42000 ms, and vid 8, with no progress, starts at 0.
        db.DeleteProgress("7", 3);
        db.UpdateProgress(42, 3);
        call("[\"cb\", {\"vid\": 7, \"FileName\": \"http://127.0.0.1:1/v7.mp4\"}]", args -> plugin.PluginPlayHttpVideoFunction(page, args));
        VideoView video = findVideo(host.last(com.welvoza.yatikuApp.httpVideo.MainActivity.class));
        assertEquals("http://127.0.0.1:1/v7.mp4", shadowOf(video).getVideoURIString());
        assertEquals(42_000, video.getCurrentPosition());

        call("[\"cb\", {\"vid\": 8, \"FileName\": \"http://127.0.0.1:1/v8.mp4\"}]", args -> plugin.PluginPlayHttpVideoFunction(page, args));
        assertEquals(0, findVideo(host.last(com.welvoza.yatikuApp.httpVideo.MainActivity.class)).getCurrentPosition());
    }

    @Test
    public void networkVideoWithoutVidToastsAndOpensNothing() throws Exception {
        call("[\"cb\", {\"FileName\": \"http://127.0.0.1:1/v.mp4\"}]", args -> plugin.PluginPlayHttpVideoFunction(page, args));
        assertTrue(host.launched.isEmpty());
        assertEquals(1, host.newToasts().size());
    }

    @Test
    public void echoForms() throws Exception {
        // The second argument is a JSON string of four strings. It is echoed joined with dashes
        // and status 1, and a non-array gives status JSUtil.ERROR.
        call("[\"cb1\", \"[\\\"a\\\",\\\"b\\\",\\\"c\\\",\\\"d\\\"]\"]", args -> plugin.PluginTestFunctionArrayArgu(page, args));
        assertTrue(host.js.get(0), host.js.get(0).contains("\"cb1\", {\"status\":1,\"message\":\"a-b-c-d\""));
        call("[\"cb2\", \"not an array\"]", args -> plugin.PluginTestFunctionArrayArgu(page, args));
        assertTrue(host.js.get(1), host.js.get(1).contains("\"cb2\", {\"status\":" + JSUtil.ERROR + ",\"message\":\""));

        // The sync array form returns an object with RetArgu1 to RetArgu4, and the plain sync form
        // returns the joined text as a JSON string.
        JSONObject ret = new JSONObject(plugin.PluginTestFunctionSyncArrayArgu(page, new JSONArray("[[\"a\",\"b\",\"c\",\"d\"]]")));
        assertEquals("d", ret.getString("RetArgu4"));
        assertEquals("a", ret.getString("RetArgu1"));
        assertEquals("\"a-b-c-d\"", plugin.PluginTestFunctionSync(page, new JSONArray("[\"a\",\"b\",\"c\",\"d\"]")));
    }

    @Test
    public void clientIdIsTheRegisteredPushDeviceId() throws Exception {
        // ClientId and token both equal the device id saved in the saveDeviceId preferences.
        JSONObject ret = new JSONObject(plugin.GetClientId(page, new JSONArray()));
        String saved = new SPUtil(host.app, "saveDeviceId").getString("deviceId", "");
        assertNotEquals("", saved);
        assertEquals(saved, ret.getString("ClientId"));
        assertEquals(saved, ret.getString("token"));
        assertEquals(Util.getSystem(), ret.getString("PhoneStyle"));
    }

    @Test
    public void liveRoomPlaysTheStream() throws Exception {
        String live = "{\"uId\":\"u1\",\"uName\":\"王老师\",\"rtmp\":\"rtmp://127.0.0.1/live/1\",\"ChatId\":\"c1\",\"liveId\":\"l1\",\"accessToken\":\"t\"}";
        call("[\"cb\", " + live + "]", args -> plugin.PluginPlayLiveFunction(page, args));
        LiveActivity room = host.last(LiveActivity.class);
        // uId arrives as the userId extra, uName becomes the title, and rtmp is the stream
        // address.
        assertEquals("u1", room.getIntent().getStringExtra("userId"));
        assertEquals("王老师", room.getTitle());
        assertEquals("rtmp://127.0.0.1/live/1", shadowOf(findVideo(room)).getVideoURIString());

        // Renaming ChatId makes the call open nothing, so only the first room was launched.
        call("[\"cb\", " + live.replace("\"ChatId\"", "\"chat\"") + "]", args -> plugin.PluginPlayLiveFunction(page, args));
        assertEquals(1, host.launched.size());
    }

    @Test
    public void lessonPlaysItsVideosInOrder() throws Exception {
        try (BackendServer server = new BackendServer(Files.createTempDirectory("files"))) {
            HttpUtil.setBaseUrl(server.apiUrl());
            call("[\"cb\", {\"uid\": 5, \"vid\": 9, \"accessToken\": \"t\"}]", args -> plugin.presentAVController(page, args));
            LessonActity lesson = host.last(LessonActity.class);
            assertEquals(9, lesson.getIntent().getIntExtra("gid", 0));
            ShadowVideoView video = shadowOf(findVideo(lesson));
            // The URL is set after the lesson's request answers, so the test waits for it.
            host.await(() -> video.getVideoURIString() != null);
            assertEquals(server.fileUrl("lesson9-1.mp4"), video.getVideoURIString());
            // Completing the first video moves on to the lesson's second file.
            video.getOnCompletionListener().onCompletion(null);
            assertEquals(server.fileUrl("lesson9-2.mp4"), video.getVideoURIString());
        }
    }

    @Test
    public void lessonRequestFailureToastsAndCloses() throws Exception {
        String closedPort;
        try (BackendServer server = new BackendServer(Files.createTempDirectory("files"))) {
            HttpUtil.setBaseUrl(server.apiUrl());
            // An unknown lesson id makes the screen finish.
            call("[\"cb\", {\"uid\": 5, \"vid\": 404, \"accessToken\": \"t\"}]", args -> plugin.presentAVController(page, args));
            LessonActity unknown = host.last(LessonActity.class);
            host.await(unknown::isFinishing);
            closedPort = server.apiUrl();
        }
        // The closed server's address gets no answer, so the second lesson also finishes, and each
        // failure leaves a toast, 2 in all.
        HttpUtil.setBaseUrl(closedPort);
        call("[\"cb\", {\"uid\": 5, \"vid\": 9, \"accessToken\": \"t\"}]", args -> plugin.presentAVController(page, args));
        LessonActity noAnswer = host.last(LessonActity.class);
        host.await(noAnswer::isFinishing);
        assertEquals(2, host.newToasts().size());
    }

    @Test
    public void screenshotsBannedThenAllowed() throws Exception {
        call("[]", args -> plugin.banScreenShot(page, args));
        // Banning screenshots sets FLAG_SECURE on the runtime activity's window, and allowing them
        // clears it again.
        assertTrue((runtime.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call("[]", args -> plugin.allowScreenShot(page, args));
        assertFalse((runtime.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
