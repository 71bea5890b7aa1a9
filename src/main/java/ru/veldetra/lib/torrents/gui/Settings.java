/*
 * Settings screen for the torrent module, with one seek bar bound to Prefs.Count. Its theme comes
 * from a boolean "theme" extra, which the launching intent must supply because getExtras() is used
 * without a null check.
 */
package ru.veldetra.lib.torrents.gui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.SeekBar;

import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Helpers.Prefs;

public class Settings extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setTheme must run before super.onCreate and setContentView so the inflated views use it.
        // true picks AppTheme, false the dark action-bar theme.
        if (getIntent().getExtras().getBoolean("theme")) {

            setTheme(R.style.AppTheme);

        } else {

            setTheme(R.style.AppDarkTheme_actionBar);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_torrent);

        setTitle (getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SeekBar mSeek = (SeekBar) findViewById (R.id.torrents_count_selector);
        mSeek.setProgress(Prefs.Count.Get (Settings.this));

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Saving only when the drag ends writes one value per gesture rather than one per
                // progress step.
                Prefs.Count.Set (Settings.this, seekBar.getProgress());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {

        // Up navigation simply closes the screen, like the back button, instead of opening a
        // parent activity.
        super.onBackPressed();
        return true;
    }
}
