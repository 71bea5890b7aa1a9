/*
 * Applies the stored theme and shows a plain list of settings sections. Tapping a row starts the
 * page at the same index in PAGES, and the Up arrow closes the screen.
 */
package net.pellato.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fedorvlasov.lazylist.MemoryCache;

import net.pellato.Views.Settings.settings_1;
import net.pellato.Views.Settings.settings_2;
import net.pellato.Views.Settings.settings_3;
import net.pellato.Views.Settings.settings_4;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Settings hub: lists R.array.settings_list and opens the page at the same position,
 * settings_1..settings_4.
 */
public class new_settings extends AppCompatActivity {
    /**
     * The order must match R.array.settings_list: a fifth or later row would index past this array
     * and throw.
     */
    private static final Class<?>[] PAGES = {settings_1.class, settings_2.class, settings_3.class, settings_4.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the views inflated below. A
        // stored value containing neither "White" nor "Dark" keeps the theme the activity already
        // has.
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_settings);
        setTitle(R.string.settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView lst = findViewById(R.id.new_settings_list);
        lst.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.settings_list)));
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(new_settings.this, PAGES[position]));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including a return from one of the settings pages.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishes rather than navigating to a parent, so the user goes back to whichever screen
        // opened this one.
        finish();
        return true;
    }
}
