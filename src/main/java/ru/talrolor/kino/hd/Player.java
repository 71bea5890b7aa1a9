package ru.talrolor.kino.hd;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

public class Player extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // 2 hides the navigation bar; 1024 sets fullscreen and 128 keeps the screen on during
        // playback.
        getWindow().getDecorView().setSystemUiVisibility(2);
        getWindow().setFlags(1024, 1024);
        getWindow().setFlags(128, 128);
        MediaController mc = new MediaController(this);
        VideoView mVideoView = (VideoView)findViewById(R.id.video);
        mVideoView.setMediaController(mc);
        // Expects an extra "u" holding the video URI; with no extras this throws and the activity
        // fails to start.
        mVideoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("u")));
        mVideoView.start();
    }
}
