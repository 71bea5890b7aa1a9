/*
 * Plays a video in landscape and fullscreen, with the screen kept on. The video comes from a URI
 * passed by the starting activity and has standard playback controls.
 */
package ru.talrolor.kino.hd;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class Player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Hides the navigation bar, sets fullscreen and keeps the screen on during playback.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Attaching a MediaController gives the VideoView play, pause and seek controls.
        MediaController mc = new MediaController(this);
        VideoView mVideoView = (VideoView)findViewById(R.id.video);
        mVideoView.setMediaController(mc);
        // The starting intent must carry a string extra named u; getExtras returns null when an
        // intent has no extras at all.
        mVideoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("u")));
        mVideoView.start();
    }
}
