/*
 * Second settings page: two text fields for grid column counts, six switches and two spinners,
 * each tied to a stored setting. Every control gets its listener first and its saved value second,
 * so loading the page writes each loaded value back once through that listener. Column counts are
 * kept as integers, where 0 stands for an empty field, and a stored 0 is shown as an empty field.
 * The list type spinner stores the string at the chosen position of new_items_list_types_array,
 * while the top bar spinner stores the position itself.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.fedorvlasov.lazylist.MemoryCache;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_2 extends AppCompatActivity {
    TextInputEditText portrait;
    TextInputEditText land;
    private boolean HC = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getResources().getStringArray(R.array.settings_list)[1]);
        setTitle(R.string.settings);


        portrait = findViewById(R.id.settings_portrait_grid_columns);
        portrait.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The text is parsed on every keystroke, so typing "1" and then "2" stores 1 and
                // then 12; clearing the field stores 0.
                if (charSequence.length()>0){
                    Settings.GRID_COLUMS.set(settings_2.this,Integer.parseInt(charSequence.toString()));
                } else {
                    Settings.GRID_COLUMS.set(settings_2.this,0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // A stored 0 gives an empty field, and setText then fires the watcher with empty text,
        // which stores 0 again; for example, a stored 4 becomes "4", which the watcher parses back
        // to 4.
        int portrait_columns = Settings.GRID_COLUMS.get(this);
        if (portrait_columns==0) {
            portrait.setText("");
        } else {
            portrait.setText(Integer.toString(portrait_columns));
        }


        land = findViewById(R.id.settings_landscape_grid_columns);
        land.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length()>0){
                    // Same rule as the portrait field, kept under its own landscape setting.
                    Settings.GRID_COLUMS_LAND.set(settings_2.this,Integer.parseInt(charSequence.toString()));
                } else {
                    Settings.GRID_COLUMS_LAND.set(settings_2.this,0);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        int land_columns = Settings.GRID_COLUMS_LAND.get(this);
        if (land_columns==0) {
            land.setText("");
        } else {
            land.setText(Integer.toString(land_columns));
        }


        SwitchCompat s = findViewById(R.id.beta_search_btn);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.BETA_SEARCH.set(settings_2.this,b);
            }
        });
        s.setChecked(Settings.BETA_SEARCH.get(this));


       // The local variable s is reused for each switch, and each listener is attached to the view
       // found just before it.
       s = findViewById(R.id.new_camrip_button);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.CAMRIP_SETTINGS.set(settings_2.this,b);
            }
        });
        s.setChecked(Settings.CAMRIP_SETTINGS.get(this));

        s = findViewById(R.id.disable_images_btn);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.DISABLE_IMAGES.set(settings_2.this,b);
                // The toast appears on every change of this switch, including the one that
                // setChecked below fires when it changes the switch's state.
                Toast.makeText(settings_2.this,R.string.changes_work_after_restart,Toast.LENGTH_SHORT).show();
            }
        });
        s.setChecked(Settings.DISABLE_IMAGES.get(this));

        s = findViewById(R.id.content_for_18);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.CONTENT_FOR_18.set(settings_2.this,b);
            }
        });
        s.setChecked(Settings.CONTENT_FOR_18.get(this));

        s = findViewById(R.id.search_history_setter);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.SEARCH_HISTORY_STATE.set(settings_2.this,b);
            }
        });
        s.setChecked(Settings.SEARCH_HISTORY_STATE.get(this));

        s = findViewById(R.id.notifications_toggle);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Settings.NOTIFICATIONS_STATE.set(settings_2.this,b);
            }
        });
        s.setChecked(Settings.NOTIFICATIONS_STATE.get(this));


        Spinner spinner = findViewById(R.id.new_list_items_type_setting);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The saved string is taken from the resource array at the chosen position, so
                // restoring below depends on position 0 holding "Список" and position 1 holding
                // "Сетка" in that array.
                String selected = settings_2.this.getResources().getStringArray(R.array.new_items_list_types_array)[i];
                Settings.DEFAULT_NEW_LIST_TYPE.set(settings_2.this,selected);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // A stored value matching neither case leaves the spinner on its initial position, and its
        // first callback then replaces the stored value with that item's string.
        switch (Settings.DEFAULT_NEW_LIST_TYPE.get(this)) {
            case "Список":
                spinner.setSelection(0);
                break;
            case "Сетка":
                spinner.setSelection(1);
                break;
        }


        Spinner spinner_top_bar_items = findViewById(R.id.new_topbar_items_settings);
        spinner_top_bar_items.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position itself is stored and later passed to setSelection, so the order of
                // this spinner's items fixes what each stored number means.
                Settings.DEFAULT_TOPBAR_PAGE.set(settings_2.this,i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        spinner_top_bar_items.setSelection(Settings.DEFAULT_TOPBAR_PAGE.get(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start of this page, not only after creation.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

}
