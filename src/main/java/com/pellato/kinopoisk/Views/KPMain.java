/*
 * Builds a home screen of six horizontal rows, one per feed, by fetching the feeds one after
 * another. Get requests the current URL. Its callback takes up to ten titles not shown in an
 * earlier row, sets them on the current row, advances CATEGORY, sets the next feed's URL and calls
 * Get again, so each request starts only after the previous one parsed. movies_list and
 * movies_card are repointed to each row's views in turn. A "show more" view opens KPList for the
 * category index in its tag.
 */
package com.pellato.kinopoisk.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Adapters.KPItems;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class KPMain extends AppCompatActivity {
    private static final String STREAMGUARD = "https://streamguard.cc";
    /**
     * These values are both the step in the loading chain and the category index KPList's dropdown
     * uses, in the same order: movies, Russian movies, serials, Russian serials, anime, anime
     * serials.
     */
    private static final int MOVIES = 0;
    private static final int RUS_MOVIES = 1;
    private static final int SERIALS = 2;
    private static final int RUS_SERIALS = 3;
    private static final int ANIME = 4;
    private static final int ANIME_SERIALS = 5;

    /**
     * Feed path for the row currently loading, changed by the callback before each next Get.
     */
    private String URL = "/api/movies_updates.json?api_token=YOUR_API_TOKEN";
    private LinearLayout loading;
    private CardView movies_card;
    private RecyclerView movies_list;
    private String KPIDS = "";
    /**
     * Row that the pending response belongs to; the callback's switch uses it to pick the views to
     * fill.
     */
    private Integer CATEGORY = 0;
    /**
     * Layout manager for the first row only. A RecyclerView layout manager can be attached to a
     * single view, so each later row gets a new one.
     */
    private LinearLayoutManager LM;
    private void Get(){
        loading.setVisibility(View.VISIBLE);
        Ion.with(this)
                .load(String.format("%s%s",STREAMGUARD,URL))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The spinner is hidden on each response, and the next Get in the chain
                        // shows it again.
                        loading.setVisibility(View.GONE);
                        // On a network error nothing else happens, so the chain ends and the rows
                        // not yet reached stay hidden.
                        if(e==null){
                            String result_string = result.getResult();

                            try {
                                JSONArray uploads = new JSONObject(result_string).getJSONArray("updates");
                                ArrayList<String> items = new ArrayList<String>();
                                for(int i=0;i<uploads.length();i++){
                                    JSONObject update = uploads.getJSONObject(i);
                                    if (update.has("serial"))
                                    {
                                        update = update.getJSONObject("serial");
                                    }
                                    if(!update.isNull("kinopoisk_id")){
                                        String kinopoisk_id = update.getString("kinopoisk_id");
                                        // KPIDS is shared across rows, so a title
                                        // already shown in an earlier row is left out of later
                                        // rows. onCreate clears it.
                                        if(!KPIDS.contains(String.format("[%s]",kinopoisk_id))){
                                            items.add(update.toString());
                                            KPIDS=KPIDS+String.format("[%s]",kinopoisk_id);
                                        }
                                        // Setting i to the length ends the loop after ten kept
                                        // titles. For example, if the tenth new title is at index
                                        // 14, entries from 15 onward are not read.
                                        if(items.size()==10){
                                            i = uploads.length();
                                        }
                                    }
                                }
                                String[] ITEMS = new String[items.size()];
                                ITEMS = items.toArray(ITEMS);

                                KPItems KPItems = new KPItems(KPMain.this,ITEMS);
                                switch (CATEGORY){
                                    // The first row's views were set in onCreate, so this case
                                    // only attaches the adapter.
                                    case MOVIES:
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        CATEGORY++;
                                        URL="/api/movies_updates.json?api_token=YOUR_API_TOKEN&category=Russian";
                                        Get();
                                        break;
                                    case RUS_MOVIES:
                                        // Repoints the shared fields to this row's list and card
                                        // before filling them, which is why each case repeats this
                                        // setup.
                                        movies_list = (RecyclerView) findViewById(R.id.kp_rus_movies_list);
                                        movies_list.setLayoutManager(new LinearLayoutManager(
                                                KPMain.this,
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        movies_card = (CardView) findViewById(R.id.kp_rus_movies_card);
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        CATEGORY++;
                                        URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN";
                                        Get();
                                        break;
                                    case SERIALS:
                                        movies_list = (RecyclerView) findViewById(R.id.kp_serials_list);
                                        movies_list.setLayoutManager(new LinearLayoutManager(
                                                KPMain.this,
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        movies_card = (CardView) findViewById(R.id.kp_serials_card);
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        CATEGORY++;
                                        URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN&category=Russian";
                                        Get();
                                        break;
                                    case RUS_SERIALS:
                                        movies_list = (RecyclerView) findViewById(R.id.kp_rus_serials_list);
                                        movies_list.setLayoutManager(new LinearLayoutManager(
                                                KPMain.this,
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        movies_card = (CardView) findViewById(R.id.kp_rus_serials_card);
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        CATEGORY++;
                                        URL="/api/movies_updates.json?api_token=YOUR_API_TOKEN&category=Anime";
                                        Get();
                                        break;
                                    case ANIME:
                                        movies_list = (RecyclerView) findViewById(R.id.kp_anime_list);
                                        movies_list.setLayoutManager(new LinearLayoutManager(
                                                KPMain.this,
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        movies_card = (CardView) findViewById(R.id.kp_anime_card);
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        CATEGORY++;
                                        URL="/api/serials_updates.json?api_token=YOUR_API_TOKEN&category=Anime";
                                        Get();
                                        break;
                                    // The last row makes no further request, so the chain ends
                                    // here.
                                    case ANIME_SERIALS:
                                        movies_list = (RecyclerView) findViewById(R.id.kp_anime_serial_list);
                                        movies_list.setLayoutManager(new LinearLayoutManager(
                                                KPMain.this,
                                                LinearLayoutManager.HORIZONTAL,
                                                false));
                                        movies_card = (CardView) findViewById(R.id.kp_anime_serial_card);
                                        movies_list.setAdapter(KPItems);
                                        movies_card.setVisibility(View.VISIBLE);
                                        loading.setVisibility(View.GONE);
                                        break;
                                }
                            } catch (Exception l) {
                                // A parse error is only logged, and the chain stops at this row.
                                Log.e("catch",l.getMessage()+"/");
                            }
                        }
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if(Settings.Theme.GetTheme(KPMain.this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(KPMain.this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpmain);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.kp));
        getSupportActionBar().setSubtitle(getString(R.string.all_cats));

        // CATEGORY, KPIDS and URL are reset here so the chain starts from the first row.
        CATEGORY = MOVIES;
        KPIDS = "";
        URL = "/api/movies_updates.json?api_token=YOUR_API_TOKEN";

        loading = (LinearLayout) findViewById(R.id.kp_loading);
        movies_list = (RecyclerView) findViewById(R.id.kp_movies_list);
        movies_card = (CardView) findViewById(R.id.kp_movies_card);

        LM = new LinearLayoutManager(KPMain.this, LinearLayoutManager.HORIZONTAL, false);
        movies_list.setLayoutManager(LM);

        // Starts the chain with the first row.
        Get();

    }

    public void onStart() {
        super.onStart();
        MemoryCache.loadAds(KPMain.this);
    }

    /**
     * The clicked view's tag must be an integer string, since parseInt throws otherwise. It
     * becomes the "id" extra that KPList reads as its starting category.
     */
    public void on_showmore_clicked(View view) {
        Intent intent = new Intent(KPMain.this, KPList.class);
        intent.putExtra("id", Integer.parseInt(view.getTag().toString()));
        startActivity(intent);
    }
}
