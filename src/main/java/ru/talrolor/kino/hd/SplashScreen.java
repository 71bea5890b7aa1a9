/*
 * Launch screen that sets up multidex and Crashlytics crash reporting and calls Alarm.Start, then
 * opens FilmixMain.
 */
package ru.talrolor.kino.hd;

import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.pellato.filmix.Notification.Alarm;
import com.pellato.filmix.Views.FilmixMain;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MultiDex.install(this);
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        Alarm.Start(this);
        startActivity(new Intent(SplashScreen.this, FilmixMain.class));
        // Finishing removes the splash from the back stack, so Back on the main screen does not
        // return here.
        finish();
    }
}
