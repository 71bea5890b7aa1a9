/*
 * Third settings page, for playback: spinners for player, default video source, quality, trailer
 * source and cast player, a switch that turns services off, and a label listing the enabled
 * services. Each spinner is set from a stored value and writes its new value back when the
 * selection changes. The player and cast player are saved by name, the video source by the string
 * at its position, and quality and trailer source by position. The services label is refreshed in
 * onStart, so it shows changes made on the ServicesSetting screen opened from here, and the
 * services switch is saved only through on_services_disabler.
 */
package net.pellato.Views.Settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Views.Others.ServicesSetting;

import java.util.ArrayList;

import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.PlayerHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_3 extends AppCompatActivity {
    Spinner qualitys;
    Spinner TRAILERS;
    Spinner player;
    Spinner sources;
    Spinner cast_player;
    /**
     * Static, so every instance of this activity shares it; each onCreate replaces it, and the
     * player listener reads from it.
     */
    private static ArrayList<String> PLAYERS;
    TextView services;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_3);
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[2]);
        setTitle(R.string.settings);

        services = findViewById(R.id.enabled_services);

        SwitchCompat s = findViewById(R.id.services_disabler);
        s.setChecked(Settings.SERVICES_DISABLER.get(this));

        PLAYERS = new ArrayList<>();
        PLAYERS = PlayerHelper.GetPlayers(this);
        ArrayAdapter spinnerAdapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, PLAYERS);
        spinnerAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        player = findViewById(R.id.new_s_player);
        player.setAdapter(spinnerAdapter2);
        player.setSelection(PlayerHelper.GetSelectedItem(PLAYERS, this));
        player.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The name comes from the same PLAYERS list that backs the adapter, so the saved
                // name matches the item shown at that position.
                String selected = PLAYERS.get(i);
                Settings.Player.Set(settings_3.this,selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sources = findViewById(R.id.new_s_sources);

        // Restoring relies on these cases following the order of new_video_sources, because the
        // listener below saves the array entry at the chosen position; a stored string matching no
        // case leaves the initial position, which the first callback then saves.
        switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)) {
            case "Всегда спрашивать":
                sources.setSelection(0);
                break;
            case "AVideo":
                sources.setSelection(1);
                break;
            case "Filmix (рекомендуем)":
                sources.setSelection(2);
                break;
            case "HDGo":
                sources.setSelection(3);
                break;
            case "Kodik":
                sources.setSelection(4);
                break;
            case "Moonwalk":
                sources.setSelection(5);
                break;
            case "Onlainfilm":
                sources.setSelection(6);
                break;
            case "Zona":
                sources.setSelection(7);
                break;
        }

        sources.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String item = settings_3.this.getResources().getStringArray(R.array.new_video_sources)[i];
                Settings.VIDEO_SOURCES_DEFAULT.set(settings_3.this,item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        qualitys = findViewById(R.id.new_qualtys);
        // The listener saves the selected item's id as text, and this line uses that text as a
        // position, so the two agree only while ids equal positions; for example, the third item
        // is saved as "2" and restored with setSelection(2).
        qualitys.setSelection(Integer.parseInt(Settings.Quality.GetQuality(this)));
        qualitys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String quality = Long.toString(qualitys.getSelectedItemId());
                Settings.Quality.SetQuality(settings_3.this,quality);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        TRAILERS = findViewById(R.id.new_trailer_service);
        // The trailer source is stored as the bare position, an int rather than text.
        TRAILERS.setSelection(Settings.TRAILERS_SOURCE.get(this));
        TRAILERS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Settings.TRAILERS_SOURCE.set(settings_3.this,i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        cast_player = findViewById(R.id.new_cast_player);

        // With no cast players the spinner shows one placeholder entry, and no listener is
        // attached below, so the placeholder is never saved.
        if (Cast.Get(this).size()<1) {
            String [] arr = {getString(R.string.cast_player_not_choosed)};
            ArrayAdapter spinnerAdapter3 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arr);
            spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(spinnerAdapter3);
        } else {
            ArrayAdapter spinnerAdapter3 = new ArrayAdapter(this, android.R.layout.simple_spinner_item, Cast.Get(this));
            spinnerAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cast_player.setAdapter(spinnerAdapter3);
            // A stored "no" skips the search and leaves the first position; the loop does not stop
            // at a match, so a name that appears twice selects its later position.
            if (!Settings.DEFAULT_CAST_PLAYER.get(this).equals("no")) {
                for (int i=0; i<Cast.Get(this).size(); i++) {
                    if (Settings.DEFAULT_CAST_PLAYER.get(this).equals(Cast.Get(this).get(i))) {
                        this.cast_player.setSelection(i);
                    }
                }
            }
        }
        if (Cast.Get(this).size()>0) {
            cast_player.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Cast.Get is called again here, so it must return the list in the same order
                    // as the one given to the adapter.
                    Settings.DEFAULT_CAST_PLAYER.set(settings_3.this, Cast.Get(settings_3.this).get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        MemoryCache.loadAds(this);
        // Runs on each start, so returning from the ServicesSetting screen shows its updated list
        // of services.
        services.setText(ServicesSetting.Services(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Opens the services settings screen; the label is updated by onStart when this page comes
     * back to the foreground.
     */
    public void on_services_settings_clicked(View view) {
        startActivity(new Intent(this,ServicesSetting.class));
    }

    /**
     * The view is cast to SwitchCompat, so this handler works only when attached to a switch; it
     * reads the state the click has already applied and stores it.
     */
    public void on_services_disabler(View view) {
        SwitchCompat sw = (SwitchCompat) view;
        Settings.SERVICES_DISABLER.set(this,sw.isChecked());

    }

}
