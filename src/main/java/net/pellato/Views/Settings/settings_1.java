/*
 * Builds the first settings page: it applies the saved theme, then binds two switches and two
 * spinners to stored settings so that each change is written straight back. Each switch gets its
 * listener before its saved state is applied, so setChecked also writes the loaded value back
 * once. Choosing a different theme saves it, relaunches the app from its launch intent with the
 * task cleared, and then ends the process; the initialSelectionDone flag keeps the spinner's
 * startup callback from doing this. The downloader spinner is filled from Downloaders.Services and
 * stores the name at the chosen position.
 */
package net.pellato.Views.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Downloaders;

import ru.talrolor.kino.hd.Helpers.NewVersionSettings;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_1 extends AppCompatActivity  {
    Spinner downloader;
    SwitchCompat new_ver;
    Spinner THEMES;
    /**
     * Stays false until the theme spinner's first onItemSelected call has passed, then stays true
     * for the life of this activity.
     */
    boolean initialSelectionDone = false;
    private PackageManager packageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; a stored value containing neither "White" nor "Dark" leaves the activity's
        // default theme in place.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_1);
        setTitle(R.string.settings);
        // The subtitle is entry 0 of settings_list; the other two settings pages use entries 1 and
        // 2.
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[0]);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SwitchCompat s = findViewById(R.id.check_domain_btn);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.DOMAIN_CHECK.set(settings_1.this,b);
            }
        });
        // The listener is already attached, so this call also stores the loaded value again.
        s.setChecked(Settings.DOMAIN_CHECK.get(this));

        new_ver =  findViewById(R.id.new_updater_button);
        if(new_ver!=null) {
            new_ver.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    NewVersionSettings.Write(settings_1.this,b);
                }
            });
        }
        new_ver.setChecked(NewVersionSettings.Read(this));

        THEMES = findViewById(R.id.new_s_themes);
        // initialSelectionDone is false for the first callback, which comes from the initial
        // spinner layout, so opening the page does not trigger a restart.
        THEMES.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call comes from the initial selection and is ignored
                if (initialSelectionDone) {
                    // Position 0 means "White" and position 1 means "Dark", the same mapping used
                    // when the selection is restored below; any other position does nothing.
                    switch (i) {
                        case 0:
                            Settings.Theme.SetTheme(settings_1.this, "White");
                            (new MaterialDialog.Builder(settings_1.this))
                                    .title(R.string.restrart)
                                    .content(R.string.restart_for_set)
                                    .neutralText(R.string.ok_button)
                                    .show();
                            // NEW_TASK with CLEAR_TASK starts the app in a fresh task, and
                            // System.exit ends the current process, so screens created afterwards
                            // read the new theme in their onCreate.
                            Intent mStartActivity = settings_1.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(settings_1.this.getBaseContext().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            settings_1.this.startActivity(mStartActivity);
                            settings_1.this.finish();
                            System.exit(0);
                            break;
                        case 1:
                            Settings.Theme.SetTheme(settings_1.this, "Dark");
                            (new MaterialDialog.Builder(settings_1.this))
                                    .title(R.string.restrart)
                                    .content(R.string.restart_for_set)
                                    .neutralText(R.string.ok_button)
                                    .show();
                            mStartActivity = settings_1.this.getBaseContext().getPackageManager().getLaunchIntentForPackage(settings_1.this.getBaseContext().getPackageName());
                            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            settings_1.this.startActivity(mStartActivity);
                            settings_1.this.finish();
                            System.exit(0);
                            break;
                        default:
                            break;
                    }
                }
                // This is set after the switch, so only the first callback is skipped.
                initialSelectionDone = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The position is chosen from the saved theme; the spinner reports it later, during
        // layout, and that report is the callback skipped above.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            THEMES.setSelection(0);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            THEMES.setSelection(1);
        }

        ArrayAdapter spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, Downloaders.Services(this));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        downloader = (Spinner) findViewById(R.id.new_downloaders);
        downloader.setAdapter(spinnerAdapter);
        // The saved index picks the starting item, and the spinner's first callback then saves the
        // name at that position, which rewrites the same choice.
        downloader.setSelection(Downloaders.GetSelectedService(this));
        downloader.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The list is fetched again here, so its order must match the list given to the
                // adapter above, or a different name would be stored than the one shown.
                String selected = Downloaders.Services(settings_1.this).get(i);
                Settings.DOWNLOADER_SERVICE.set(settings_1.this,selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, not only after creation.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this page, which returns to whatever activity started it.
        finish();
        return true;
    }

}
