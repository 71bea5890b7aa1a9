/*
 * Turns a video item into a playback link, starting either from a direct address in the intent or
 * from a lookup by the kpid extra. Get fetches HDGO_URI in the background and routes each page on
 * the UI thread. The first page goes to Reverse, which extracts the iframe address and fetches
 * again; later pages go to Parse for season, episode or media pages, or to ParseOld for a
 * single-file layout. Season and episode lists fill the ListView, and taps build the next HDGO_URI
 * from HDGO_ROOT plus season and episode parameters. ShowVideo picks a quality link, and Get302
 * resolves one redirect before VideoLauncher starts playback, while most network and parsing
 * failures show a toast and close the screen.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

/**
 * Navigation state lives in static fields, so it is shared by every instance of this screen.
 * onCreate resets only the counter, first, SEASON_NAMES, ITEMS_TYPE, EPISODE_PICKED and
 * hasEpisodes; the rest keep values from the previous visit until they are overwritten.
 */
public class HDGO extends AppCompatActivity {
    /**
     * True while the episode list is shown. It makes back and up return to the season list, keeps
     * a cancelled quality dialog from closing the screen, and selects the series ad cadence in
     * onActivityResult.
     */
    private static boolean hasEpisodes=false;

    /**
     * Each Get call enqueues on this client, so its callbacks arrive on OkHttp background threads
     * and must post back to the UI thread before touching views.
     */
    private OkHttpClient client = new OkHttpClient();
    ListView lst;
    private static boolean EPISODE_PICKED;
    /**
     * HDGO_URI is the address the next Get fetches. HDGO_ROOT is the iframe base that season and
     * episode query parameters are appended to.
     */
    private static String HDGO_URI;
    private static String HDGO_ROOT;
    /**
     * Key passed to VideoLauncher for playback state: "h_" plus FID for a film, with zero-based
     * season and episode appended for an episode. For example, FID 77 with season 2, third row
     * gives h_77s1e2.
     */
    private static String ID="0";
    private static String PLAYER_NAME;
    /**
     * "s" while the list shows seasons and "e" while it shows episodes. It decides both how Parse
     * reads a page with a season selector and what a list tap does.
     */
    private static String ITEMS_TYPE="s";
    private static ArrayList<String> SEASON_NAMES=new ArrayList<>();
    private static ArrayList<String> EPISODE_VALUES=new ArrayList<>();
    /**
     * Zero-based season position, used only as the key for watched marks, while LAST_SEASON holds
     * the one-based number sent to the server.
     */
    private static String CHECKED_SEASON;
    private static String LAST_SEASON;
    private static String FID;
    private static String TITLE;
    private static String KPID;
    private int RETURNS_SINCE_AD;
    RelativeLayout loading;

    /**
     * Runs on a background thread and requests U without following redirects. On a 302 it launches
     * the Location target, and on any other status it launches U itself. The progress dialog is
     * dismissed on the UI thread in both the success and the error path.
     */
    private void Get302(final String U){
        final MaterialDialog dialog = new MaterialDialog.Builder(HDGO.this)
                .content(R.string.getting_links)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(U);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // Redirects are not followed so that the 302 Location header can be read
                    // instead of fetched.
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("Accept", "*/*");
                    con.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
                    con.setRequestProperty("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
                    con.setRequestProperty("Connection", "keep-alive");
                    con.setRequestProperty("Host", Uri.parse(U).getHost());
                    con.setRequestProperty("Range", "bytes=0-");
                    con.setRequestProperty("Referer", Uri.parse(U).getScheme()+"://"+Uri.parse(U).getHost());
                    con.connect();
                    final int code = con.getResponseCode();
                    final String location = con.getHeaderField("Location");
                    con.disconnect();
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only status 302 counts as a redirect here; any other code, including
                            // 301 or 307, falls to the else branch and plays U as it is.
                            if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                                VideoLauncher.Launch(HDGO.this, location, PLAYER_NAME,null,ID,null);
                            }
                            else {
                                VideoLauncher.Launch(HDGO.this, U, PLAYER_NAME,null,ID,null);
                            }
                            dialog.dismiss();
                        }
                    });
                } catch (final Exception e) {
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
                            // super.onBackPressed skips this class's override, so the activity
                            // closes even while the episode list is shown.
                            HDGO.super.onBackPressed();
                            Log.e("ex",e.getMessage()+"//");
                            dialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * EPISODE_PICKED is set when an episode is picked. The next page is then treated as a video
     * page even though it still has the season selector. EPISODE_PICKED is cleared after one use
     * so later pages are classified by content again.
     */
    private void Parse(String html){
        if (EPISODE_PICKED){
            ShowVideo(html);
            EPISODE_PICKED=false;
        }
        else{
            // Without EPISODE_PICKED, a page with a season selector is read as a season or episode
            // list depending on ITEMS_TYPE, and any other page is a video page.
            if (html.contains("id=\"season\"")){
                if (ITEMS_TYPE.equals("s")){
                    ParseSeasons(html);
                }else {
                    ParseEpisode(html);
                }
            }else{
                ShowVideo(html);
            }
        }
    }

    /**
     * Each option's value attribute goes into EPISODE_VALUES for the episode request. The visible
     * label is taken from two characters past the closing quote (skipping '">') up to the next '<'.
     */
    private void ParseEpisode(String v){
        EPISODE_VALUES=new ArrayList<>();
        ArrayList<String> episodes=new ArrayList<>();
        // Scanning starts at the episode select and stops at its closing tag, so season options on
        // the same page are not read. If either marker is missing, substring throws and the
        // handler in Get shows the error.
        String code=v.substring(v.indexOf("id=\"episode\""));
        code=code.substring(0,code.indexOf("</select>"));
        int idx=0;
        // Each pass consumes one option, and code is cut to start at the '<' after the label, so
        // the loop ends once no value attribute is left. For <option value="5">Ep 5</option> it
        // stores 5 and labels the row Ep 5.
        while (true){
            if (code.contains("value=\"")){}else {break;}
            String tmp=code.substring(code.indexOf("value=\"")+7);
            int end=tmp.indexOf("\"");
            String name=tmp.substring(end+2);
            EPISODE_VALUES.add(tmp.substring(0,end));
            end=name.indexOf("<");
            code=name.substring(end);
            name=name.substring(0,end);
            // Episodes already played in this season, matched by zero-based row index, get the eye
            // prefix. The same keys are written when an episode row is tapped.
            if (Sql.Seasons.get("h_"+FID,CHECKED_SEASON,Integer.toString(idx))){
                name=getResources().getString(R.string.eye)+" "+name;
            }
            episodes.add(name);
            idx++;
        }
        loading.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choose_episode));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(HDGO.this,android.R.layout.simple_list_item_1, episodes);
        lst.setAdapter(adapter);
    }

    private void ParseOld(String v){
        try{
            // The link is the text after file:" up to the first .mp4, with the extension re-added.
            // If .mp4 is absent, substring throws and the catch reports it.
            v=v.substring(v.indexOf("file:\"")+6);
            v=v.substring(0,v.indexOf(".mp4"))+".mp4";
            VideoLauncher.Launch(HDGO.this,v,PLAYER_NAME,null,ID,null);
            // The screen closes right after playback is started, so no list is left behind for
            // this layout.
            HDGO.super.onBackPressed();
        }
        catch (Exception ex){
            Toast.makeText(this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    /**
     * SEASON_NAMES keeps the labels so the season list can be rebuilt on back. The season number
     * sent to the server is the list position plus one, not the option value.
     */
    private void ParseSeasons(String v){
        SEASON_NAMES=new ArrayList<>();
        ArrayList<String> seasons=new ArrayList<>();
        // Same option scan as ParseEpisode, limited to the season select. The option value is
        // read, but only the label is kept.
        String code=v.substring(v.indexOf("id=\"season\""));
        code=code.substring(0,code.indexOf("</select>"));
        while (true){
            if (code.contains("value=\"")){}else {break;}
            String tmp=code.substring(code.indexOf("value=\"")+7);
            int end=tmp.indexOf("\"");
            String name=tmp.substring(end+2);
            String k=tmp.substring(0,end);
            end=name.indexOf("<");
            code=name.substring(end);
            name=name.substring(0,end);
            seasons.add(name);
            SEASON_NAMES.add(name);
        }
        loading.setVisibility(View.GONE);
        setTitle(getString(R.string.mw_choos_season));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(HDGO.this,android.R.layout.simple_list_item_1, seasons);
        lst.setAdapter(adapter);
    }

    /**
     * True until the first page arrives. That page is a wrapper that Reverse unwraps, and every
     * later page is parsed as player content.
     */
    private boolean first;
    private void Reverse(String html){
        try{
            html=html.substring(html.indexOf("<body><iframe src=\"")+19);
            html=html.substring(0,html.indexOf("\""));
            if (html.startsWith("//")){
                html="https:"+html;
            }
            HDGO_URI =html.trim();
            // HDGO_ROOT is updated here so that later season and episode URLs are appended to the
            // iframe address, not to the wrapper page.
            HDGO_ROOT=HDGO_URI;
            Get();
            Log.e("uri",HDGO_ROOT);
        }
        catch (Exception e){
            Log.e("catch",e.getMessage()+"//");
            Toast.makeText(HDGO.this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    private void ShowVideo(String html){
        loading.setVisibility(View.GONE);
        try{
            // Only the media array up to its first ']' is scanned, and each link runs from "http"
            // to the next single quote.
            html=html.substring(html.indexOf("media: ["));
            html=html.substring(0,html.indexOf("]"));
            final ArrayList<String> titles=new ArrayList<>();
            final ArrayList<String> links = new ArrayList<>();
            while (true){
                if (html.contains("http")){}else {break;}
                String tmp=html.substring(html.indexOf("http"));
                int end=tmp.indexOf("'");
                html=tmp.substring(end);
                String k=tmp.substring(0,end);
                links.add(k);
                String name;
                // Quality is read from the second path segment after /video/. For
                // .../video/abc/3/x.mp4, the tag is 3 and the label is 720p. An unknown tag gets
                // an empty label but keeps its link.
                String tag=k.substring(k.indexOf("/video/")+7);
                tag=tag.substring(tag.indexOf("/")+1);
                tag=tag.substring(0,tag.indexOf("/"));
                switch (tag){
                    case "1":name=getString(R.string._360p);break;
                    case "2":name=getString(R.string._480p);break;
                    case "3":name=getString(R.string._720p);break;
                    case "4":name=getString(R.string._1080p);break;
                    default:name="";
                }
                titles.add(name);
            }
            // Setting "0" lets the user choose, "1" takes the first link and "2" the last. In
            // modes 1 and 2, an empty link list makes get throw, and the catch closes the screen.
            switch (Settings.Quality.GetQuality(this)){
                case "0":
                    new MaterialDialog.Builder(this)
                            .items(titles).title(R.string.mw_choose_quality)
                            .cancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    // Inside a series, cancelling keeps the episode list open so
                                    // another episode can be picked. For a film, it closes the
                                    // screen.
                                    if (!hasEpisodes) {
                                        HDGO.super.onBackPressed();
                                    }
                                }
                            })
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                    Get302(links.get(i));
                                }
                            }).show();
                    break;
                case "1":Get302(links.get(0));break;
                case "2":Get302(links.get((links.size()-1)));break;
            }
        }
        catch (Exception ex){
            Toast.makeText(this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
            HDGO.super.onBackPressed();
        }
    }

    /**
     * Sends HDGO_URI with browser-style headers and a random user agent, then hands the body to
     * the UI thread for routing by the first flag and page markers. A network failure or a
     * non-success status closes the screen with a not-found toast.
     */
    public void Get() {
        loading.setVisibility(View.VISIBLE);
        Request request = new Request.Builder()
                .url(HDGO_URI)
                .addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2")
                .addHeader("Host",Uri.parse(HDGO_URI).getHost() )
                .addHeader("Referer","https://hdgo.cx/")
                .addHeader("Upgrade-Insecure-Requests","1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(HDGO.this))
                .addHeader("X-Compress","null")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                HDGO.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(HDGO.this,R.string.mw_file_is_not_found,Toast.LENGTH_SHORT).show();
                        HDGO.super.onBackPressed();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response)  {
                if (response.isSuccessful()) {
                    // The body is read here, off the UI thread.
                    final String html;
                    try {
                        html = response.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The first response must go through Reverse even if it has media
                                // markers. first is cleared before Reverse, so the fetch that
                                // Reverse starts takes the parsing branch.
                                if (first)
                                {
                                    first = false;
                                    Reverse(html);
                                }
                                else
                                {
                                    // Parse is reached only for pages that contain a media array,
                                    // so season and episode list pages must carry one too. Pages
                                    // with only a file: entry use the single-file layout.
                                    if (html.contains("media: ["))
                                    {
                                        Parse(html);
                                    }else
                                    {
                                        if (html.contains("file:\""))
                                        {
                                            ParseOld(html);
                                        }else
                                        {
                                            Toast.makeText(HDGO.this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
                                            HDGO.super.onBackPressed();
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                Log.e("err",ex.getMessage()+"..");
                                Toast.makeText(HDGO.this,R.string.error_while_getting_file,Toast.LENGTH_SHORT).show();
                                HDGO.super.onBackPressed();
                            }
                        }
                    });
                }
                else {
                    response.close();
                    HDGO.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HDGO.this,R.string.mw_file_is_not_found,Toast.LENGTH_SHORT).show();
                            HDGO.super.onBackPressed();
                        }
                    });
                }
            }
        });
    }


    /**
     * Inside a series, a video ad is shown on the first return and then on every third one, as
     * the counter cycles 0, 1, 2. Outside a series, it is shown on every return.
     */
    @Override
    protected void onActivityResult(int Request, int Result, Intent data) {
        // VideoLauncher receives the result first, together with the ID of the item that was
        // played.
        VideoLauncher.activityResult(Request, Result, data, ID);
        if (hasEpisodes) {
            if (RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(this, false);
                RETURNS_SINCE_AD++;
            }
            else {
                if (RETURNS_SINCE_AD == 2){
                    RETURNS_SINCE_AD = 0;
                }
                else{
                    RETURNS_SINCE_AD++;
                }
            }
        }
        else {
            MemoryCache.ShowVideoAd(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // In the episode list, back returns to the season list rebuilt from SEASON_NAMES instead
        // of leaving. This also resets the flags that route the next page.
        if (!hasEpisodes){
            super.onBackPressed();
        }
        else{
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<>(HDGO.this, android.R.layout.simple_list_item_1, SEASON_NAMES);
            lst.setAdapter(adapter);
            ITEMS_TYPE="s";
            EPISODE_PICKED=false;
            hasEpisodes=false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout is inflated with it. A setting that
        // contains neither word leaves the manifest theme in place.
        if (Settings.Theme.GetTheme(this).contains("White")){setTheme(R.style.AppTheme);}
        else {if (Settings.Theme.GetTheme(this).contains("Dark")){setTheme(R.style.AppDarkTheme_actionBar);}}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdgo2);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RETURNS_SINCE_AD = 0;
        first=true;
        SEASON_NAMES=new ArrayList<>();
        ITEMS_TYPE="s";
        EPISODE_PICKED=false;
        hasEpisodes=false;

        loading = (RelativeLayout)findViewById(R.id.hdgo_loading);
        loading.setVisibility(View.VISIBLE);
        lst = (ListView) findViewById(R.id.hdgo_2_list_view);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (ITEMS_TYPE){
                    case "s":
                        // Tapping the third row (i = 2) requests season=3, stores 2 as
                        // CHECKED_SEASON and 3 as LAST_SEASON, and switches taps to episode mode.
                        // The response is handled after this handler returns, so Parse already
                        // sees ITEMS_TYPE "e".
                        CHECKED_SEASON = Integer.toString(i);
                        HDGO_URI=HDGO_ROOT+"&season="+(i+1);
                        Get();
                        LAST_SEASON=(i+1)+"";
                        ITEMS_TYPE="e";
                        hasEpisodes=true;
                        break;
                    case "e":
                       try{
                           // The e parameter takes the option value saved by ParseEpisode, not the
                           // row position. The season number still comes from LAST_SEASON.
                           HDGO_URI=HDGO_ROOT+"&season="+LAST_SEASON+"&e="+EPISODE_VALUES.get(i);
                           Get();
                           // Set after Get() is queued. The response is handled by a runnable
                           // posted to the UI thread, so it runs only after this handler returns
                           // and already sees EPISODE_PICKED.
                           EPISODE_PICKED=true;
                           // Player title and ID follow the tapped row. For example, season 2, row
                           // 0 gives TITLE (2x1) and h_ plus FID plus s1e0. The row is then stored
                           // as watched, and its label gains the eye prefix only once.
                           PLAYER_NAME=TITLE+" ("+LAST_SEASON+"x"+(i+1)+")";
                           ID="h_"+FID+"s"+(Integer.parseInt(LAST_SEASON)-1)+"e"+i;
                           Sql.Seasons.set("h_"+FID,CHECKED_SEASON,Integer.toString(i));
                           AppCompatTextView textView=(AppCompatTextView)view;
                           if (!(textView.getText().toString().startsWith(getString(R.string.eye)))){
                               textView.setText(String.format("%s %s", getString(R.string.eye), textView.getText()));
                           }
                       }
                       catch (NumberFormatException e){ e.printStackTrace();}
                       break;
                }
            }
        });
        
        // With the live extra, the u extra is the iframe address itself. FID is its last path
        // segment, ignoring one trailing slash, so .../abc123/ and .../abc123 both give abc123.
        if (getIntent().hasExtra("live")){
            HDGO_URI=getIntent().getExtras().getString("u");
            HDGO_ROOT=HDGO_URI;
            try{
                if (HDGO_URI.endsWith("/")){
                    String k=HDGO_URI.substring(0,HDGO_URI.length()-1);
                    int slash=k.lastIndexOf("/");
                    k=k.substring(slash+1);
                    FID=k;
                    ID="h_"+FID;
                    Get();

                }
                else{
                    int slash=HDGO_URI.lastIndexOf("/");
                    FID=HDGO_URI.substring(slash+1);
                    ID="h_"+FID;
                    Get();
                }
            }
            catch (Exception e){}
        }
        else {
            // Otherwise the kpid extra is looked up through the JSON API. The first array element
            // supplies the iframe address and the FID, and an error, an empty array or a missing
            // key closes the screen.
            KPID=getIntent().getExtras().getString("kpid");
            Ion.with(this)
                    .load("http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id="+KPID)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<com.koushikdutta.ion.Response<String>>() {

                        @Override
                        public void onCompleted(Exception e2, com.koushikdutta.ion.Response<String> result2) {
                            if (e2 == null) {
                                String html=result2.getResult();
                                try{
                                    JSONArray data=new JSONArray(html);
                                    JSONObject jobj=data.getJSONObject(0);
                                    HDGO_ROOT=jobj.getString("iframe_url");
                                    HDGO_URI= HDGO_ROOT;
                                    FID=jobj.getString("id_hdgo");
                                    ID="h_"+FID;
                                    Get();
                                }
                                catch (Exception exe){
                                    Toast.makeText(HDGO.this,R.string.mw_file_is_not_found,Toast.LENGTH_SHORT).show();
                                    HDGO.super.onBackPressed();
                                }}
                            else {
                                Toast.makeText(HDGO.this,R.string.mw_file_is_not_found,Toast.LENGTH_SHORT).show();
                                HDGO.super.onBackPressed();
                            }}});
        }
        // Episode taps can only come after onCreate returns, so TITLE is already set when
        // PLAYER_NAME is built from it.
        TITLE=getIntent().getExtras().getString("t");
        PLAYER_NAME = TITLE;
        setTitle(getString(R.string.video_from_hdgo));
        getSupportActionBar().setSubtitle(TITLE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like onBackPressed. It leaves the screen for a film or returns to
        // the season list inside a series, and returning true marks the event as handled.
        if (!hasEpisodes){
            super.onBackPressed();
        }
        else{
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(HDGO.this, android.R.layout.simple_list_item_1, SEASON_NAMES);
            lst.setAdapter(adapter);
            ITEMS_TYPE="s";
            EPISODE_PICKED=false;
            hasEpisodes=false;
        }
        return true;
    }


}
