/*
 * Shows one of three locally stored lists, picked by the "i" extra (0, 1 or 2), and lets the user
 * open an entry or clear the whole list. onCreate stores that choice in TYPE. When Auth.SYNC_STATE
 * is true and the type is 0 or 1, it forwards to the Favourites activity with a title and the same
 * type, then finishes. Update reads the chosen list from Sql as JSON strings into db, sets a count
 * subtitle, and either shows the missing-page layout or binds a Favs adapter. It runs from
 * onCreate, from onStart and after a clear. An item click parses db[position] and opens a screen
 * based on its "link" field.
 */
package net.pellato.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Auth;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.Others.Kinopoisk;
import com.pellato.filmix.Views.Sync.Favourites;

import net.pellato.Adapters.Favs;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class new_favs extends AppCompatActivity {

    ListView lst;
    /**
     * Per instance, so each screen keeps its own selected list type.
     */
    private Integer TYPE;
    /**
     * One JSON string per row, in the same order as the adapter's rows; the click handler indexes
     * it by list position, so it is replaced only together with the adapter in Update.
     */
    private String[] db;

    private void Update(){
        // A TYPE outside 0 to 2 matches no case, so db keeps its earlier value; on first use that
        // is null, and the missing page is shown.
        switch (TYPE){
            case 0:
                db = Sql.Profile.Favourites.json();
                if(db != null){
                    // The subtitle shows the row count; for example, 5 stored rows format
                    // favs_count with 5.
                    getSupportActionBar().setSubtitle(String.format(getString(R.string.favs_count), db.length));
                } else {
                    getSupportActionBar().setSubtitle("");
                }
                break;
            case 1:
                db = Sql.Profile.NextList.json();
                if(db != null){
                    getSupportActionBar().setSubtitle(String.format(getString(R.string.favs_count), db.length));
                } else {
                    getSupportActionBar().setSubtitle("");
                }
                break;
            case 2:
                db = Sql.Profile.History.json();
                if(db != null){
                    getSupportActionBar().setSubtitle(String.format(getString(R.string.favs_count), db.length));
                } else {
                    getSupportActionBar().setSubtitle("");
                }
                break;
        }
        // A null result from Sql means the chosen list has nothing to show, so the placeholder
        // layout replaces the list.
        if (db == null){
            RelativeLayout missingPage = (RelativeLayout) findViewById(R.id.new_favs_missing_page);
            missingPage.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout missingPage = (RelativeLayout) findViewById(R.id.new_favs_missing_page);
            missingPage.setVisibility(View.GONE);
            Favs fav = new Favs(this, db);
            lst.setAdapter(fav);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_favs);
        // Title comes from the "t" extra when present, otherwise the default favourites title is
        // used.
        if(getIntent().hasExtra("t")){
            setTitle(getIntent().getExtras().getString("t"));
        } else {
            setTitle(R.string.my_favs);
        }
        int i = 0;
        if(getIntent().hasExtra("i")){
            i = getIntent().getExtras().getInt("i");
        }
        TYPE = i;
        // Only types 0 and 1 are forwarded when sync is on; type 2 always stays on this screen.
        // finish() does not end onCreate, so the setup below still runs before the activity
        // closes.
        if(Auth.SYNC_STATE(this)){
            switch (i){
                case 0:
                    Intent intent = new Intent(this, Favourites.class);
                    intent.putExtra("t", getString(R.string.f_my_favs));
                    intent.putExtra("i", i);
                    startActivity(intent);
                    finish();
                    break;
                case 1:
                    Intent intent2 = new Intent(this, Favourites.class);
                    intent2.putExtra("t", getString(R.string.next_films));
                    intent2.putExtra("i", i);
                    startActivity(intent2);
                    finish();
                    break;
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        lst = (ListView) findViewById(R.id.new_favs_list);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String json = db[position];
                try {
                    JSONObject object = new JSONObject(json);
                    String link = object.getString("link");
                    // Links with the kp_ prefix carry an id after the three-character prefix; for
                    // example, kp_123 sends "123" to the activity opened here.
                    if(link.startsWith("kp_")){
                        Intent intent = new Intent(new_favs.this, Kinopoisk.class);
                        intent.putExtra("id", link.substring(3));
                        startActivity(intent);
                    } else {
                        // Only the path of the stored link is kept and joined to the address from
                        // Domain.Get. For example, a link ending in /film/1.html opens that path
                        // on the current domain.
                        Uri uri = Uri.parse(link);
                        String path = uri.getPath();
                        String url = Domain.Get(new_favs.this) + path;
                        Intent intent = new Intent(new_favs.this, Profile.class);
                        intent.putExtra("u", url);
                        startActivity(intent);
                    }
                } catch (Exception ignored){}
            }
        });
        Update();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filmix_favs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Clearing asks for confirmation first; the negative button carries the "yes" label and is
        // the one that clears.
        if (id == R.id.favs_clear){
            new MaterialDialog.Builder(this)
            .content(R.string.clear_all_favs)
            .negativeText(R.string.yes)
            .neutralText(R.string.no)
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    // Clears the store that matches TYPE, then Update refreshes the subtitle and
                    // shows the missing page when the store reports nothing.
                    switch (TYPE){
                        case 0:
                            Sql.Profile.Favourites.clear();
                            Update();
                            break;
                        case 1:
                            Sql.Profile.NextList.clear();
                            Update();
                            break;
                        case 2:
                            Sql.Profile.History.clear();
                            Update();
                            break;
                    }
                }
            })
            .show();
        }
        // The superclass result is returned for every item, including the clear item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Update also runs on each start, so lists changed while another screen was open are
        // reloaded when the user returns.
        Update();
        MemoryCache.loadAds(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
