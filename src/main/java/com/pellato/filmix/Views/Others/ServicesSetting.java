/*
 * Lets the user turn optional video sources on or off and summarizes which ones are active.
 * Services builds a comma-separated label from the stored flags, and always includes Filmix.
 * onCreate copies each stored flag into its switch. on_switch writes a switch's new state back,
 * picking the flag by the view's tag. Each tag in the layout must match one of the strings tested
 * in on_switch, or the change is not saved.
 */
package com.pellato.filmix.Views.Others;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class ServicesSetting extends AppCompatActivity {

    /**
     * Appends "Name, " for each enabled flag in a fixed order, then strips the trailing separator.
     * Example: only HDGO on gives "Filmix, HDGo, ", then trimming gives "Filmix, HDGo,", and
     * dropping the comma gives "Filmix, HDGo". The result is never empty because Filmix is always
     * added.
     */
    @NonNull
    public static String Services(Context context) {
        String services = "";
        if (Settings.SERVICES.AVIDEO.get(context)) {
            services = services + "AVideo, ";
        }
        services = services + "Filmix, ";
        if (Settings.SERVICES.HDGO.get(context)) {
            services = services + "HDGo, ";
        }
        if (Settings.SERVICES.KINOSTRANA.get(context)) {
            services = services + "Kinostrana, ";
        }
        if (Settings.SERVICES.KODIK.get(context)) {
            services = services + "Kodik, ";
        }
        if (Settings.SERVICES.MOONWALK.get(context)) {
            services = services + "Moonwalk, ";
        }
        if (Settings.SERVICES.SEASONVAR.get(context)) {
            services = services + "Seasonvar, ";
        }
        if (Settings.SERVICES.ZONA.get(context)) {
            services = services + "Zona, ";
        }
        // Trimming first removes the trailing space, so the comma becomes the last character and
        // endsWith can find it.
        services = services.trim();
        if (services.endsWith(",")) {
            services = services.substring(0, services.length() - 1);
        }
        services = services.trim();
        return services;
    }

    /**
     * One field is reused for every switch in turn; after onCreate it refers to the zona switch.
     */
    SwitchCompat aSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_services_setting);

        setTitle(R.string.settings);
        getSupportActionBar().setSubtitle(getString(R.string.settings_services));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each block mirrors one stored flag into its switch; Filmix has no switch because it
        // cannot be disabled.
        aSwitch = (SwitchCompat) findViewById(R.id.avideo_state);
        if (Settings.SERVICES.AVIDEO.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.hdgo_state);
        if (Settings.SERVICES.HDGO.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.kinostrana_state);
        if (Settings.SERVICES.KINOSTRANA.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.kodik_state);
        if (Settings.SERVICES.KODIK.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.mw_state);
        if (Settings.SERVICES.MOONWALK.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.seasonvar_state);
        if (Settings.SERVICES.SEASONVAR.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }

        aSwitch = (SwitchCompat) findViewById(R.id.zona_state);
        if (Settings.SERVICES.ZONA.get(this)) {
            aSwitch.setChecked(true);
        } else {
            aSwitch.setChecked(false);
        }
    }

    /**
     * Keeps the default up-navigation behaviour.
     */
    @Override
    public boolean onSupportNavigateUp() {
        return super.onSupportNavigateUp();
    }

    /**
     * Has the public void (View) shape that an XML onClick handler needs. The view must be a
     * SwitchCompat with a non-null tag, or the cast or toString throws. An unknown tag saves
     * nothing, and the moonwalk switch is matched by the tag "moonwalk", not by its id.
     */
    public void on_switch(View view) {
        String tag = view.getTag().toString();
        SwitchCompat aSwitch = (SwitchCompat) view;
        if (tag.equals("avideo")) {
            Settings.SERVICES.AVIDEO.set(this, aSwitch.isChecked());
        }
        if (tag.equals("hdgo")) {
            Settings.SERVICES.HDGO.set(this, aSwitch.isChecked());
        }
        if (tag.equals("kinostrana")) {
            Settings.SERVICES.KINOSTRANA.set(this, aSwitch.isChecked());
        }
        if (tag.equals("kodik")) {
            Settings.SERVICES.KODIK.set(this, aSwitch.isChecked());
        }
        if (tag.equals("moonwalk")) {
            Settings.SERVICES.MOONWALK.set(this, aSwitch.isChecked());
        }
        if (tag.equals("seasonvar")) {
            Settings.SERVICES.SEASONVAR.set(this, aSwitch.isChecked());
        }
        if (tag.equals("zona")) {
            Settings.SERVICES.ZONA.set(this, aSwitch.isChecked());
        }
    }
}
