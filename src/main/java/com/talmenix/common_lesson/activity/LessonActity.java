/*
 * Plays a lesson's videos one after another. onCreate reads gid and uid from the intent, asks
 * HttpUtil for the video list, collects each entry's FileName into files, then starts the first
 * video on the UI thread. The completion listener moves through the list with play, which records
 * the current index in playing and does nothing past the end. A failed request or an unparsable
 * body shows a toast and closes the screen.
 */
package com.talmenix.common_lesson.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.talmenix.util.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The lesson player: gets the lesson's (gid) video list from the backend and plays its videos in
 * order.
 */
public class LessonActity extends Activity {
    /**
     * Filled on the HttpUtil callback thread before play(0) is posted to the UI thread, and only
     * read by play after that.
     */
    private final List<String> files = new ArrayList<>();
    private VideoView videoView;
    private int playing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras become 0, and that 0 is still sent to the backend.
        int gid = getIntent().getIntExtra("gid", 0);
        int uid = getIntent().getIntExtra("uid", 0);
        videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        // Moves to the next entry; play ignores an index past the end, so the last video simply
        // stops.
        videoView.setOnCompletionListener(mp -> play(playing + 1));
        HttpUtil.getLessioniVideoList(uid, gid, new HttpUtil.HttpCallbackListener() {
            @Override
            public void Finish(String response) {
                try {
                    JSONArray videos = JSON.parseArray(response);
                    for (int i = 0; i < videos.size(); i++) {
                        files.add(videos.getJSONObject(i).getString("FileName"));
                    }
                    // The callback runs on a background thread, so starting playback has to be
                    // posted to the UI thread.
                    runOnUiThread(() -> play(0));
                } catch (RuntimeException e) {
                    // Malformed JSON surfaces as a RuntimeException and goes down the same
                    // toast-and-finish path as a network failure.
                    Error(e);
                }
            }

            @Override
            public void Error(Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(LessonActity.this, "课程视频加载失败:" + e.getMessage(), Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        });
    }

    private void play(int index) {
        // With an empty list, nothing plays and playing stays 0.
        if (index < files.size()) {
            playing = index;
            videoView.setVideoURI(Uri.parse(files.get(index)));
            videoView.start();
        }
    }
}
