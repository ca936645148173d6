package com.welvoza.yatikuApp.httpVideo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a network video (VIDEO_URL) from the position stored for it (Lastplaytime, in seconds).
 * The plugin sets the three fields before it starts this screen.
 */
public class MainActivity extends Activity {
    public static int vid;
    public static int Lastplaytime;
    public static String VIDEO_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(VIDEO_URL));
        videoView.seekTo(Lastplaytime * 1000);
        videoView.start();
    }
}
