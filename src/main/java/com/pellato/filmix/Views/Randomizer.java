/*
 * Lets the user pick a country, genre, content type and year range, then asks the random_movie
 * endpoint for one title and opens its profile screen. Spinner and year-field listeners set up in
 * onCreate write each choice into static fields. on_random_clicked clamps the years, joins those
 * fields into one filter string and passes it to Randomize, which POSTs it and cuts the film id
 * out of the HTML reply. The country and genre spinners are paired with parallel code lists built
 * from asset JSON, so a spinner position indexes its code directly. Because the selections are
 * static, they persist across instances of this screen within the process.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Assets;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.API.Profile;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Randomizer extends AppCompatActivity {

    private static String AJAX_POST_URI;
    private static String GENRE;
    private static String COUNTRY;
    private static String TYPE;
    private static int MIN_YEAR;
    private static int MAX_YEAR;
    /**
     * GENRES and COUNTRYS run parallel to the spinner item lists: index 0 holds an empty code for
     * the not-selected row, and index k holds the code of the k-th JSON entry.
     */
    private static ArrayList<String> GENRES;
    private static ArrayList<String> COUNTRYS;
    EditText min;
    EditText max;
    private OkHttpClient client = new OkHttpClient();

    /**
     * Returns the display names for the country spinner and also appends the matching codes to
     * COUNTRYS, which must already exist with its leading empty entry. Each JSON key becomes a
     * code by replacing every "f" with "-c", so a key f5 turns into -c5. On a parse error the
     * exception is logged and the names gathered so far are returned. A name and its code are
     * added in the same step, so both lists stay the same length.
     */
    private ArrayList<String> CountryArray(){
        ArrayList<String> countryList = new ArrayList<>();
        countryList.add(getString(R.string.randomizer_spinner_not_selected));
        try {
            JSONObject object = new JSONObject(Assets.Countries(this));
            for (int i = 0; i < object.names().length(); i++) {
                String name = object.names().getString(i);
                countryList.add(object.getString(name));
                COUNTRYS.add(name.replace("f", "-c"));
            }
        } catch (Exception ex) { Log.e("ex", ex.getMessage()); }
        return countryList;
    }
    /**
     * Works like CountryArray but for genres: each key has "f" replaced by "-g" and is appended to
     * GENRES, whose empty first entry must be added before this runs.
     */
    private ArrayList<String> GenresArray(){
        ArrayList<String> genreList = new ArrayList<>();
        genreList.add(getString(R.string.randomizer_spinner_not_selected_genres));
        try {
            JSONObject object = new JSONObject(Assets.Genres(this));
            for (int i = 0; i < object.names().length(); i++) {
                String name = object.names().getString(i);
                genreList.add(object.getString(name));
                GENRES.add(name.replace("f", "-g"));
            }
        } catch (Exception ex) { Log.e("ex", ex.getMessage()); }
        return genreList;
    }


    /**
     * Shows an indeterminate progress dialog and POSTs the filter as a form field to
     * AJAX_POST_URI, sending the stored cookies and token. The result either opens Profile for the
     * film found or dismisses the dialog and shows a not-found toast.
     */
    private void Randomize(String filter) {
        final MaterialDialog md = new MaterialDialog.Builder(Randomizer.this)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();

        RequestBody body = new FormBody.Builder()
                .add("filter", filter)
                .build();

        // The session travels in the Cookie and X-FX-Token headers, taken from Auth and Settings;
        // the Host header comes from Domain, the same helper that built the URL base.
        Request request = new Request.Builder()
                .url(AJAX_POST_URI)
                .addHeader("Accept","")
                .addHeader("Cookie2", "$Version=1")
                .addHeader("Host", Domain.Host(this))
                .addHeader("Cookie", Auth.GetCookies(this))
                .addHeader("X-FX-Token", Settings.XFXTOKEN.get(this))
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .method("POST", RequestBody.create(null, new byte[0]))
                .post(body)
                .build();

        // OkHttp runs these callbacks on a background thread, so every dialog and toast call below
        // is posted with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Randomizer.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(md.isShowing())md.dismiss();
                        Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                if(response.isSuccessful()) {
                    String read = null;
                    // Reading the body is network I/O, so it happens here before switching to the
                    // main thread; string() reads the body fully and closes it.
                    try { read = response.body().string(); } catch (Exception ex) { }
                    final String body = read;
                    Randomizer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The body is parsed inside the try, so a read error or a reply without
                            // the marker ends in the toast instead of a crash.
                            try {

                                if(md.isShowing())md.dismiss();

                                // the film id is the value of the first data-id attribute
                                String res = body;
                                int at = res.indexOf("data-id=\"");
                                if (at < 0) throw new IllegalStateException();
                                // 9 is the length of data-id=" so the substring starts at the id;
                                // for data-id="4512" these two steps leave 4512.
                                res = res.substring(at + 9);
                                res = res.substring(0, res.indexOf("\""));

                                Intent i = new Intent(Randomizer.this, Profile.class);
                                // Profile receives the id under the extra key "u"; trim removes
                                // any surrounding whitespace.
                                i.putExtra("u", res.trim());
                                startActivity(i);

                            } catch (Exception ex) {
                                if(md.isShowing())md.dismiss();
                                Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    Log.e("notsuc", response.toString() + "/");
                    // The body of an unsuccessful response is never read, so it is closed here to
                    // release the connection.
                    response.close();
                    Randomizer.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(md.isShowing())md.dismiss();
                            Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
    /**
     * Ion variant of Randomize that sends only the filter and fixed headers, with no cookies or
     * token. A reply containing an empty data-id attribute gives the err_1 toast. Otherwise the
     * link after itemprop="url" href=" (21 characters) is cut out up to the next quote and opened
     * in ProfileFilmix. The dialog is dismissed after every outcome.
     */
    private void Randomize1(String filter) {
        final MaterialDialog md = new MaterialDialog.Builder(Randomizer.this)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .show();
        Ion.with(Randomizer.this).load("POST", AJAX_POST_URI)
                .addHeader("Accept","")
                .addHeader("User-Agent", "")
                .addHeader("X-Requested-With","XMLHttpRequest")
                .setBodyParameter("filter", filter)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, com.koushikdutta.ion.Response<String> result) {
                        if(e==null) {
                            try {
                                String js = result.getResult();
                                if(js.contains("data-id=\"\">")){
                                    Toast.makeText(Randomizer.this, R.string.randomizer_not_found_err_1, Toast.LENGTH_SHORT).show();
                                } else {
                                    int indexBgn = js.indexOf("itemprop=\"url\" href=\"");
                                    if(indexBgn>0) {
                                        js = js.substring(indexBgn + 21);
                                        js = js.substring(0, js.indexOf("\""));
                                        Intent i = new Intent(Randomizer.this, ProfileFilmix.class);
                                        i.putExtra("u", js);
                                        startActivity(i);
                                    }else{
                                        Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception ex) {
                                Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                            }
                        } else {

                            Toast.makeText(Randomizer.this, R.string.randomizer_not_found_film, Toast.LENGTH_SHORT).show();
                        }
                        md.dismiss();
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_randomizer);
        setTitle(getString(R.string.randomizer_title));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Rebuilt on every onCreate, so the endpoint follows the domain that is current when the
        // screen opens.
        AJAX_POST_URI = Domain.Get(this) + "/engine/ajax/random_movie.php";
        final Button btn = (Button) findViewById(R.id.randomizer_btn);

        // COUNTRYS must be created and seeded with "" before CountryArray runs, because that
        // method appends to it. The empty entry pairs with the not-selected row, so choosing that
        // row adds nothing to the filter.
        COUNTRYS = new ArrayList<>();
        COUNTRYS.add("");
        ArrayAdapter countrys_adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, CountryArray());
        countrys_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp_countrys = (Spinner)findViewById(R.id.randomizer_countrys_spinner);
        sp_countrys.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the parallel code list, so choosing the second JSON country,
                // at position 2, stores COUNTRYS.get(2).
                Randomizer.COUNTRY = COUNTRYS.get(i);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        sp_countrys.setAdapter(countrys_adapter);

        GENRES = new ArrayList<>();
        GENRES.add("");
        ArrayAdapter genres_adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, GenresArray());
        genres_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner sp_genres = (Spinner) findViewById(R.id.randomizer_genres_spinner);
        sp_genres.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Randomizer.GENRE = GENRES.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
        sp_genres.setAdapter(genres_adapter);

        Spinner sp = (Spinner)findViewById(R.id.randomizer_spinner);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Sets the screen title and the button text together and stores a type suffix:
                // position 0 stores an empty string, 1 stores -m7 and 2 stores -m14.
                switch (i) {
                    case 0:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title));
                        btn.setText(R.string.randomizer_title);
                        TYPE = "";
                        break;
                    case 1:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title_1));
                        btn.setText(R.string.randomizer_title_1);
                        TYPE = "-m7";
                        break;
                    case 2:
                        Randomizer.this.setTitle(getString(R.string.randomizer_title_2));
                        btn.setText(R.string.randomizer_title_2);
                        TYPE = "-m14";
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        min = (EditText)findViewById(R.id.min_year_edittext);
        min.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // Only text that parses as an int updates MIN_YEAR; an empty or non-numeric field
                // keeps the last parsed value, which on_random_clicked then clamps.
                try { MIN_YEAR = Integer.parseInt(min.getText().toString()); } catch (Exception ex) {}
            }
        });
        min.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the field loses focus, an out-of-range year is replaced by a bound from the
                // resource strings. Both tests use the year parsed before that change, so at most
                // one applies, and text that is not a number is left as typed.
                if (!hasFocus) {
                    try{
                        int year = Integer.parseInt(min.getText().toString());
                        if (year < 1902) min.setText(R.string.randomizer_min_year);
                        if (year > 2018) min.setText(R.string.randomizer_max_year);
                    }catch (Exception ex){ }
                }
            }
        });
        max = (EditText)findViewById(R.id.max_year_edittext);
        max.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // As with the minimum field, unparseable text keeps the previous MAX_YEAR.
                try { MAX_YEAR = Integer.parseInt(max.getText().toString()); } catch (Exception ex) { }
            }
        });
        max.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    try{
                        int year = Integer.parseInt(max.getText().toString());
                        if (year < 1902) max.setText(R.string.randomizer_min_year);
                        if (year > 2018) max.setText(R.string.randomizer_max_year);
                    }catch (Exception ex){ }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start, including when the user comes back from the opened profile
        // screen.
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Clamps both years into 1902 to 2018 before building the filter. A value of 0, as when
     * nothing has been parsed yet, becomes 2018 for the maximum and 1902 for the minimum, so a
     * fresh form searches the whole range. The field text is reset to the matching bound string as
     * well.
     */
    public void on_random_clicked(View v){
        if(MAX_YEAR > 2018) { MAX_YEAR = 2018; max.setText(R.string.randomizer_max_year);
        } else if(MAX_YEAR == 0){
            MAX_YEAR = 2018; max.setText(R.string.randomizer_max_year);
        } else if(MAX_YEAR < 1902){
            MAX_YEAR = 1902; max.setText(R.string.randomizer_min_year);
        }

        if(MIN_YEAR > 2018) {
            MIN_YEAR = 2018;
            min.setText(R.string.randomizer_max_year);
        } else if(MIN_YEAR == 0){
            MIN_YEAR = 1902;
            min.setText(R.string.randomizer_min_year);
        } else if(MIN_YEAR < 1902){
            MIN_YEAR = 1902;
            min.setText(R.string.randomizer_min_year);
        }
        // A minimum above the maximum, such as 2010 to 2000, only shows an error toast and sends
        // no request.
        if(MIN_YEAR > MAX_YEAR) {
            Toast.makeText(this, R.string.randomizer_min_error, Toast.LENGTH_SHORT).show();
        } else {
            // The parts are joined with no separator except the semicolon between the years: 1990
            // to 2000 with country -c5, genre -g3 and type -m7 gives y1990;2000-c5-g3-m7.
            Randomize("y" + MIN_YEAR + ";" + MAX_YEAR + COUNTRY + GENRE + TYPE);
        }
    }
}
