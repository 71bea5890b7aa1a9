package com.pellato.filmix.Widgets;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Pre-roll before playback, started for result with the extras t, u and id. The IMA SDK here is a
 * stand-in whose ad never loads, so the load error returns at once: RESULT_OK with ads=true and
 * the same t, u and id, and the caller starts the video.
 */
public class IMAActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent()).putExtra("ads", true));
        finish();
    }
}
