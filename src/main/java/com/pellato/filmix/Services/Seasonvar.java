/*
 * Lets the user pick a season, a voice and an episode of a series scraped from a web page, then
 * starts playback. onCreate reads the title extra "t" and page extra "u", and Load turns the
 * page's season links into the list. A season tap runs GetEp, which scrapes four request values
 * and hands them to GetPl; GetPl posts them and offers the found voices in a dialog. Picking a
 * voice runs GetEpisodes, which fills the list with episodes. A tap on an episode decodes it and
 * every later episode into a playlist for VideoLauncher. Static fields carry state between these
 * callbacks, and ISSEASON and hasEpisodes decide what a tap, a back press and a returning player
 * do.
 */
package com.pellato.filmix.Services;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.R;

public class Seasonvar extends AppCompatActivity{
    /**
     * Decides whether a list tap means a season or an episode; onCreate and the back handlers set
     * it true, and a successful GetEpisodes sets it false.
     */
    private static boolean ISSEASON = true;
    /**
     * True only while the episode list is shown; back navigation and the ad counter in
     * onActivityResult branch on it.
     */
    private static boolean hasEpisodes = false;
    /**
     * SEASONS_URI and SEASONS are filled in step by Load, so index i of one matches index i of the
     * other and a list position.
     */
    private static ArrayList<String> SEASONS_URI;
    private static ArrayList<String> SEASONS;
    /**
     * Holds one Base64 string per episode row, in list order; the tap handler decodes these on
     * demand.
     */
    private static ArrayList<String> EPISODES_URI;
    /**
     * Address of the series page taken from the "u" extra; Load fetches it.
     */
    private static String URI = "";
    /**
     * TIME, SECURE, ID and SERIAL are scraped by GetEp and posted by GetPl; being static, they
     * keep the last scraped values across instances.
     */
    private static String TIME = "";
    private static String SECURE = "";
    private static String ID = "";
    private static String SERIAL = "";
    /**
     * One-based season number as text, used in playlist titles, for example position 0 gives "1".
     */
    private static String SELECTED_SEASON;
    ListView lst;
    private static String FILM_NAME;
    private static String PLAYER_NAME;
    /**
     * Id handed to VideoLauncher on launch and again when the player returns; built from ID and
     * the episode position.
     */
    private static String FID;

    /**
     * Counts player returns on the episode list, cycling 0, 1, 2, so an ad is shown once per three
     * returns.
     */
    private int RETURNS_SINCE_AD = 0;

    // Scrapes the player request parameters from the season page
    private void GetEp(String url) {
        // The loader stays up on success; GetPl shows it again and its callback dismisses it,
        // while each failure branch below dismisses it first.
        load.show();
        Ion.with(this)
                .load(url)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String res = result.getResult();
                            try {
                                String marker = "'secureMark': '";
                                // A missing marker or a missing closing quote ends in NotFound.
                                if (res.indexOf(marker) < 0) {
                                    throw new Exception();
                                }
                                // For page text "'secureMark': 'abc'," start lands just after the
                                // opening quote and the cut at the next quote leaves "abc".
                                int start = res.indexOf(marker) + marker.length();
                                String rest = res.substring(start);
                                rest = rest.substring(0, rest.indexOf("'"));
                                SECURE = rest.trim();
                            }catch (Exception err) {
                                // NotFound finishes the activity, and the later blocks are skipped.
                                NotFound();
                                return;
                            }
                            try {
                                String marker = "'time':";
                                int start = res.indexOf(marker) + marker.length();
                                String rest = res.substring(start);
                                // The value runs to the first "}" after the marker, so it is read
                                // as an unquoted number; "'time': 1234}" gives "1234".
                                rest = rest.substring(0, rest.indexOf("}"));
                                TIME = rest.trim();
                            }catch (Exception err) {
                                NotFound();
                                return;
                            }
                            try {
                                String marker = "data-id-season=\"";
                                int start = res.indexOf(marker) + marker.length();
                                String rest = res.substring(start);
                                rest = rest.substring(0, rest.indexOf("\""));
                                // ID also keys the watched marks ("s_"+ID) and forms part of FID,
                                // so a wrong ID mixes watch state across series.
                                ID = rest.trim();
                            }catch (Exception err) {
                                NotFound();
                                return;
                            }
                            try {
                                String marker = "data-id-serial=\"";
                                int start = res.indexOf(marker) + marker.length();
                                String rest = res.substring(start);
                                rest = rest.substring(0, rest.indexOf("\""));
                                SERIAL = rest.trim();
                            }catch (Exception err) {
                                NotFound();
                                return;
                            }
                            // The player request is sent only after every block above has run
                            // without an error.
                            GetPl();
                        } else {
                            if(load.isShowing()){
                                load.dismiss();
                            }
                            Toast.makeText(Seasonvar.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void GetEpisodes(String url) {
        load.show();
        Ion.with(this)
                .load(url)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The loader is dismissed before the error check, and a failed request
                        // shows a message.
                        if(load.isShowing()){
                            load.dismiss();
                        }
                        if (e == null) {
                            String res = result.getResult();
                            try {
                                // The response must be a JSON array of objects that each have
                                // "title" and "file"; a missing key throws and ends in NotFound.
                                JSONArray arr = new JSONArray(res);
                                ArrayList<String> episodes = new ArrayList<>();
                                EPISODES_URI = new ArrayList<>();
                                for (int i=0; arr.length()>i; i++) {
                                    JSONObject ob = arr.getJSONObject(i);
                                    String ep_name = ob.getString("title").replace("<br>", "\n");
                                    // Season "0" and the episode index form the watched key, the
                                    // same one the tap handler writes, so rows played before get
                                    // the eye prefix.
                                    if(Sql.Seasons.get("s_"+ID, Integer.toString(0), Integer.toString(i))){
                                       ep_name = getResources().getString(R.string.eye)+" "+ep_name;
                                    }
                                    episodes.add(ep_name);
                                    // The first two characters of "file" are dropped and a fixed
                                    // fragment removed; what remains is stored as Base64 for the
                                    // tap handler.
                                    String file = ob.getString("file").substring(2);

                                    file = file.replace("//b2xvbG8=", "");

                                    EPISODES_URI.add(file);
                                }
                                // Both flags flip together so taps now play episodes and back
                                // returns to the season list.
                                hasEpisodes = true;
                                ISSEASON = false;
                                setTitle(R.string.mw_choose_episode);
                                ArrayAdapter adapter = new ArrayAdapter<>(Seasonvar.this, android.R.layout.simple_list_item_1, episodes);
                                lst.setAdapter(adapter);
                            }catch (Exception err) {
                                NotFound();
                            }
                        } else {
                            Toast.makeText(Seasonvar.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private void GetPl()  {
        load.show();
        // The four scraped values go as a form body with the XMLHttpRequest header; noCache makes
        // each call fetch a fresh answer.
        Ion.with(this)
                .load("http://seasonvar.ru/player.php")
                .noCache()
                .addHeader("X-Requested-With", "XMLHttpRequest")
                .setBodyParameter("id", ID)
                .setBodyParameter("serial", SERIAL)
                .setBodyParameter("secure", SECURE)
                .setBodyParameter("time", TIME)
                .setBodyParameter("type", "html5")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(load.isShowing()){
                            load.dismiss();
                        }
                        // A failed player request shows a message and returns.
                        if (e != null) {
                            Toast.makeText(Seasonvar.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String res = result.getResult();
                        // voices and pl_url grow in the same loop pass, one entry each, so their
                        // indexes match.
                        ArrayList<String> voices = new ArrayList<>();
                        final ArrayList<String> pl_url = new ArrayList<>();

                        // Each pass cuts res at the closing quote of the current link, so the loop
                        // stops once no "/playls2" text is left. If a link has no closing quote,
                        // the loop stops there.
                        while (res.contains("/playls2")) {
                            String marker = "/playls2";
                            int start = res.indexOf(marker);

                            String rest = res.substring(start);

                            int endpos = rest.indexOf("\"");
                            if (endpos < 0) {
                                break;
                            }

                            // Keeping the text from the closing quote onward means the next
                            // indexOf finds the next link, not the same one.
                            res = rest.substring(endpos);
                            String pl = "http://seasonvar.ru"+rest.substring(0, endpos);
                            pl_url.add(pl.trim());
                            // When "/trans" is missing, voiceStart becomes 0 and the whole URL is
                            // kept. The next substring then assumes at least five characters and a
                            // slash after them.
                            int voiceStart = pl.indexOf("/trans")+1;
                            pl = pl.substring(voiceStart);
                            // Voice name follows the "trans" prefix up to the next slash
                            pl = pl.substring(5, pl.indexOf("/"));
                            // A link with nothing between "trans" and the slash gets the standard
                            // label.
                            if (pl.length() == 0) {
                                pl = getString(R.string.standart);
                            }
                            try {
                                // Percent-encoded names are decoded; if decoding throws, the raw
                                // name is kept.
                                pl = URLDecoder.decode(pl, "utf-8");
                            } catch (Exception err) {}
                            // One fixed voice label is shown under another name in the dialog.
                            pl = pl.replace("Субтитры", "Оригинал");
                            voices.add(pl.trim());
                        }
                        // The dialog opens even when no link was found, and then it lists no
                        // voices.
                        new MaterialDialog.Builder(Seasonvar.this)
                                .title(R.string.mw_choose_voice)
                                .items(voices)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        // which indexes pl_url, which was filled in the same order
                                        // as voices, so each list row matches its URL.
                                        GetEpisodes(pl_url.get(which));
                                    }
                                })
                                .cancelable(true)
                                .cancelListener(new DialogInterface.OnCancelListener() {
                                    // Cancelling does nothing more, so the season list stays in
                                    // place and another season can be tapped.
                                    @Override
                                    public void onCancel(DialogInterface d) {
                                    }
                                })
                                .show();
                    }
                });
    }

    MaterialDialog load;
    private void Load() {
        load.show();
        Ion.with(this)
                .load(URI)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            // On success the loader is dismissed here; a failed page load ends in
                            // NotFound.
                            if(load.isShowing()){
                                load.dismiss();
                            }
                            String res = result.getResult();
                            try {
                                // Without the season block, or with it at index 0, the list stays
                                // empty and no error is shown.
                                int st = res.indexOf("<div class=\"pgs-seaslist\">");
                                if (st > 0) {
                                    res = res.substring(st);
                                    // Only text up to the first "</div>" after the block start is
                                    // searched for links.
                                    res = res.substring(0, res.indexOf("</div>"));
                                    SEASONS = new ArrayList<>();
                                    SEASONS_URI = new ArrayList<>();
                                    int seasonNumber = 1;
                                    while (res.contains("<a href=\"")) {
                                        String marker = "<a href=\"";
                                        int start = res.indexOf(marker) + marker.length();
                                        String rest = res.substring(start);
                                        String uri = rest.substring(0, rest.indexOf("\""));
                                        // Parsing resumes two characters past the link's closing
                                        // quote, which skips the quote and the character after it.
                                        res = rest.substring(rest.indexOf("\"")+2);
                                        // Relative links get the site host prefixed, so every
                                        // SEASONS_URI entry is absolute.
                                        if(uri.startsWith("/")) {
                                            uri = "http://seasonvar.ru"+uri;
                                        }
                                        // Labels come from link order, not page text; the third
                                        // link becomes "3 - Сезон".
                                        SEASONS.add(String.format("%d - Сезон", seasonNumber));
                                        SEASONS_URI.add(uri);
                                        seasonNumber = seasonNumber + 1;
                                    }
                                    ArrayAdapter adapter = new ArrayAdapter<>(Seasonvar.this, android.R.layout.simple_list_item_1, SEASONS);
                                    lst.setAdapter(adapter);
                                }
                            } catch (Exception err) {
                                NotFound();
                            }
                        } else {
                            NotFound();
                        }
                    }
                });

    }

    /**
     * Finishing the activity ends the whole flow, so any failure at any step returns to the
     * previous screen.
     */
    private void NotFound() {
        if(load.isShowing()){
            load.dismiss();
        }
        Toast.makeText(Seasonvar.this, R.string.mw_file_is_not_found, Toast.LENGTH_SHORT).show();
        Seasonvar.this.finish();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launcher gets the result first, with the FID of the last launched episode.
        VideoLauncher.activityResult(requestCode, resultCode, data, FID);
        // While episodes are listed, the ad is shown with false only on the first of every three
        // returns, since the counter cycles 0, 1, 2. On the season list it is shown with true
        // every time.
        if(hasEpisodes) {
            if(RETURNS_SINCE_AD == 0) {
                MemoryCache.ShowVideoAd(Seasonvar.this, false);
                // Trace: returns one to four move the counter 0→1 with an ad, 1→2, 2→0, then 0→1
                // with an ad again.
                RETURNS_SINCE_AD++;
            }else if(RETURNS_SINCE_AD == 2) {
                RETURNS_SINCE_AD = 0;
            }
            else {
                RETURNS_SINCE_AD++;
            }
        }
        else {
            MemoryCache.ShowVideoAd(Seasonvar.this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // On the season list back leaves the activity; on the episode list it rebuilds the season
        // list from SEASONS without another request.
        if(!hasEpisodes) {
           super.onBackPressed();
        }
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<>(Seasonvar.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            ISSEASON = true;
            hasEpisodes = false;
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        if(!hasEpisodes) {
            // The up arrow finishes the activity the same way back does; returning true marks the
            // event as handled.
            super.onBackPressed();
        }
        else {
            setTitle(getString(R.string.mw_choos_season));
            ArrayAdapter adapter = new ArrayAdapter<>(Seasonvar.this, android.R.layout.simple_list_item_1, SEASONS);
            lst.setAdapter(adapter);
            ISSEASON = true;
            hasEpisodes = false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate so it applies to the views built next; a value
        // matching neither name keeps the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        }
        else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seasonvar);
        // The loader must exist before Load runs, since every request method shows and dismisses
        // it.
        load = new MaterialDialog.Builder(this)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .build();
        // Extras are read without a null check, so the activity needs an intent with "t" and "u".
        FILM_NAME = getIntent().getExtras().getString("t");
        RETURNS_SINCE_AD = 0;
        PLAYER_NAME = FILM_NAME;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getIntent().getExtras().getString("t"));
        URI = getIntent().getExtras().getString("u");
        lst = (ListView)findViewById(R.id.seasonvar_list_view);
        // The statics outlive earlier instances, so the flags are reset here to start on the
        // season list.
        ISSEASON = true;
        hasEpisodes = false;
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(ISSEASON) {
                    String url = SEASONS_URI.get(position);
                    SELECTED_SEASON = ""+(position+1);
                    GetEp(url);
                }
                else {
                    try {
                        // The tapped episode's decoded address goes to VideoLauncher as its own
                        // argument besides the playlist.
                        byte[] bytesDecoded = Base64.decode(EPISODES_URI.get(position), Base64.DEFAULT);
                        String hls = new String(bytesDecoded);
                        String title  = "";
                        ArrayList<Uri> episodeUris = new ArrayList<>();
                        ArrayList<String> episodeTitles = new ArrayList<>();
                        // Playlist of the chosen episode and all following ones
                        for(int q = 0; q+position<EPISODES_URI.size(); q++) {
                            byte[] bytes = Base64.decode(EPISODES_URI.get(q+ position), Base64.DEFAULT);
                            String t = new String(bytes);
                            episodeUris.add(Uri.parse(t));
                            title = FILM_NAME+" ("+SELECTED_SEASON+"x"+(position+1+q)+")";
                            episodeTitles.add(title);
                        }
                        Uri[] uriArray = episodeUris.toArray(new Uri[episodeUris.size()]);
                        String[] titleArray = episodeTitles.toArray(new String[episodeTitles.size()]);

                        // With ID "42" and position 3 this gives "s_42s0e3".
                        FID = String.format("s_%ss0e%d", ID, position);

                        // Marks the episode watched under the same key GetEpisodes reads, so the
                        // eye shows when the list is rebuilt.
                        if(!Sql.Seasons.get("s_"+ID, "0", Integer.toString(position))) {
                            Sql.Seasons.set("s_"+ID, "0", Integer.toString(position));
                        }
                        // The row text is updated directly so the eye appears at once; the prefix
                        // check keeps it from being added twice.
                        if(!((AppCompatTextView)view).getText().toString().startsWith(getString(R.string.eye))) {
                            ((AppCompatTextView)view).setText(String.format("%s %s", getString(R.string.eye), ((AppCompatTextView)view).getText()));
                        }
                        VideoLauncher.Launch(Seasonvar.this, hls, null, uriArray, FID, titleArray);
                    }catch (Exception e) {
                        // A decode failure, a row that is not an AppCompatTextView or a launcher
                        // error all finish the activity.
                        NotFound();
                    }
                }
            }
        });
        setTitle(R.string.mw_choos_season);
        Load();

    }
    @Override
    public void onStart() {
        super.onStart();
        // The ads load every time the activity becomes visible, including after playback
        // returns.
        MemoryCache.loadAds(Seasonvar.this);
    }

}
