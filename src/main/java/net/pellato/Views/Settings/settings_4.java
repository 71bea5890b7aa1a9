/*
 * Lets the user view and edit four domain strings kept in Settings: filmix, kodik, zona and rutor.
 * onCreate picks a theme and then loads each stored value into its text field. The back button and
 * the action bar's up arrow both write all four fields back before leaving, so edits are saved
 * only on those two exits. update_all_domains downloads a JSON file and overwrites the filmix,
 * zona and rutor values, both in Settings and on screen, while the kodik field keeps its value.
 */
package net.pellato.Views.Settings;

import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class settings_4 extends AppCompatActivity {

    /**
     * Bound in onCreate and read by both exit handlers and by the download callback.
     */
    TextInputEditText filmix, kodik, zona, rutor;

    @Override
    public void onBackPressed() {
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; a value containing neither White nor Dark leaves the manifest theme in place.
        if (Settings.Theme.GetTheme(this).contains("White")) setTheme(R.style.AppTheme);
        else if (Settings.Theme.GetTheme(this).contains("Dark")) setTheme(R.style.AppDarkTheme_actionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_4);
        
        getSupportActionBar().setTitle(R.string.settings);
        getSupportActionBar().setSubtitle(getString(R.string.settings_domain));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        filmix = (TextInputEditText) findViewById(R.id.filmix_domain);
        kodik = (TextInputEditText) findViewById(R.id.kodik_domain);
        zona = (TextInputEditText) findViewById(R.id.zona_domain);
        rutor = (TextInputEditText) findViewById(R.id.rutor_domain);
        filmix.setText(Settings.DEFAULT_FILMIX_DOMAIN.get(this));
        kodik.setText(Settings.DEFAULT_KODIK_DOMAIN.get(this));
        zona.setText(Settings.DEFAULT_ZONA_DOMAIN.get(this));
        rutor.setText(Settings.DEFAULT_RUTOR_DOMAIN.get(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        Settings.DEFAULT_FILMIX_DOMAIN.set(this, filmix.getText().toString());
        Settings.DEFAULT_KODIK_DOMAIN.set(this, kodik.getText().toString());
        Settings.DEFAULT_ZONA_DOMAIN.set(this, zona.getText().toString());
        Settings.DEFAULT_RUTOR_DOMAIN.set(this, rutor.getText().toString());
        // Calls the superclass back handling directly rather than this class's onBackPressed, so
        // the four values are not written a second time; returning true marks the up navigation as
        // handled.
        super.onBackPressed();
        return true;
    }

    public void update_all_domains(View view) {
        // Seconds since the epoch, e.g. 1500000000123 ms becomes 1500000000. It is sent as a query
        // parameter so each request URL differs and, together with noCache, no stored copy is
        // returned.
        long timestamp = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS;
        final MaterialDialog dialog = new MaterialDialog.Builder(this).
                content(R.string.getting_info_about_domains).
                progressIndeterminateStyle(true).progress(true, 0)
                .show();

        Ion.with(this)
            .load("https://raw.githubusercontent.com/example-dev/pellato/master/api/api_domains.json?timestamp="+timestamp)
            .noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // A parse failure or a missing key, which makes getString throw
                            // JSONException, happens before any value is saved, so the stored
                            // domains stay unchanged and the error toast shows.
                            try {
                                JSONObject api = new JSONObject(result.getResult());
                                String filmix_new = api.getString("filmix"),
                                        zona_new = api.getString("zona"),
                                        Rutor_new = api.getString("rutor");

                                Settings.DEFAULT_FILMIX_DOMAIN.set(settings_4.this, filmix_new);
                                Settings.DEFAULT_ZONA_DOMAIN.set(settings_4.this, zona_new);
                                Settings.DEFAULT_RUTOR_DOMAIN.set(settings_4.this, Rutor_new);
                                filmix.setText(filmix_new);
                                zona.setText(zona_new);
                                rutor.setText(Rutor_new);

                            } catch (Exception ex) {
                                Toast.makeText(settings_4.this, R.string.domains_not_downloaded_error, Toast.LENGTH_SHORT).show();
                            }
                            // Runs after both the success and the error path, so the progress
                            // dialog closes either way.
                            dialog.dismiss();
                        }
                    });
    };
}
