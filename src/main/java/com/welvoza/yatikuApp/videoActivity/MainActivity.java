/*
 * Shows a full-screen VideoView with media controls and plays the file whose path is in the
 * FileName extra as soon as the screen is created. There is no resume position and no completion
 * handling.
 */
package com.welvoza.yatikuApp.videoActivity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a local video file: the FileName extra is its path.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("FileName"));
        videoView.start();
    }
}
