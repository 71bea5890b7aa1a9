/*
 * Searches several torrent sites for one title and shows every hit in a single list, where a
 * tapped row opens a torrent file, saves it, or launches a magnet link. onCreate reads the query
 * and type from the intent, builds the first search address and starts five fetches. Get runs a
 * chain in which the SERVER tag steers Parse first to RUTOR and later to YOHOHO through GetY,
 * while Torrentom, Filmix, TorrentBy and Underverse run independently and finish in any order.
 * Every parser appends one launch record to TORRENTS_URIS and one display record to TORRENTS_ARRAY
 * per hit, then rebuilds the adapter from the whole display list, so a row's position is also its
 * index in TORRENTS_URIS. Search state lives in static fields shared by every instance of the
 * screen, which is why onCreate resets the phase flags.
 */
package ru.veldetra.lib.torrents.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.pellato.filmix.Helpers.Domain;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.R;
import ru.veldetra.lib.torrents.Adapters.Torrents;
import ru.veldetra.lib.torrents.Helpers.Domains;
import ru.veldetra.lib.torrents.Helpers.Download;
import ru.veldetra.lib.torrents.Helpers.Json;
import ru.veldetra.lib.torrents.Helpers.Launcher;
import ru.veldetra.lib.torrents.Helpers.Prefs;
import ru.veldetra.lib.torrents.Helpers.Servers;
import ru.veldetra.lib.torrents.Helpers.Types;

public class Search extends AppCompatActivity {
    //region VARIABLES
    private static Boolean THEME;
    /**
     * Content type from the "type" extra: "M" selects the movie search paths and "S" the series
     * paths, and any other value shows the API error.
     */
    private static String TYPE;
    /**
     * Title from the "q" extra; it is shown as the subtitle, appended unencoded to the RUTOR
     * address, URL-encoded for the Torrentino and YOHOHO addresses, and put in front of FAST and
     * Torrentino result names.
     */
    private static String QUERY;
    /**
     * Query sent to Torrentom, TorrentBy and Underverse; onCreate always overwrites this initial
     * value, with the "orig" extra when present and with QUERY otherwise.
     */
    private static String ORIG_QUERY = "Форсаж%206";
    private static String FILMIX_DOMAIN;
    /**
     * Id from the "fid" extra that fills the path of the Filmix download page; null when the
     * extra is absent.
     */
    private static String FILMIX_ID;
    /**
     * Tag that tells Parse which parser handles the next page fetched by Get or GetY; RUTOR and
     * YOHOHO also write it into each result as the source label.
     */
    private static String SERVER;
    /**
     * Address of the next page for Get or GetY to fetch; the stages overwrite it before each
     * request.
     */
    private static String URI;
    /**
     * Single progress dialog reused by every chained stage; its text is switched to the current
     * site before it is shown again.
     */
    private MaterialDialog loading;
    /**
     * Display records, one JSON string per hit, in the order the rows appear in the list.
     */
    private ArrayList<String> TORRENTS_ARRAY = new ArrayList<>();
    /**
     * Launch records holding the torrent address and magnet, kept index-aligned with
     * TORRENTS_ARRAY so the click handler can look one up by row position.
     */
    private ArrayList<String> TORRENTS_URIS = new ArrayList<>();
    /**
     * One OkHttp client shared by every instance and used only by Get.
     */
    private static OkHttpClient client = new OkHttpClient();
    private ListView lst;
    /**
     * Phase flag for FAST: true while the next page is a search page whose first hit is followed,
     * false once a file listing is expected.
     */
    private static boolean FAST_SEARCH = true;
    /**
     * Phase flag for TORRENTINO with the same meaning as FAST_SEARCH; onCreate resets both because
     * static values outlive the activity.
     */
    private static boolean TORRENTINO_SEARCH = true;
    /**
     * Per-source limit read from preferences; each parser stops when its counter equals it, so a
     * limit of zero or below never matches and every hit is read.
     */
    private static int maxResults;
    /**
     * Filled by String.format with the site root, a random integer and the encoded query.
     */
    private static final String TORRENTOM_API = "%s/ajax.php?rnd=%d&action=quicksearch&keyword=%s";
    /**
     * Filled with a site root and FILMIX_ID.
     */
    private static final String FILMIX_TORRENT_API = "%s/download/%s";
    private static String TORRENTOM_DOMAIN = "http://torrentom.com";
    private static String UNDERVERSE_DOMAIN = "http://underverse.name";
    /**
     * Filled with UNDERVERSE_DOMAIN; the search terms travel in the POST body.
     */
    private static final String UNDERVERSE_API = "%s/tracker.php";
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //region Применяемая тема
        if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("White")) {
            // The theme is applied before super.onCreate and setContentView because Android reads
            // it when the views are inflated; a theme name containing neither word keeps the
            // manifest theme.
            setTheme(R.style.AppTheme);
        } else if (ru.talrolor.kino.hd.Helpers.Settings.Theme.GetTheme(this).contains("Dark"))
            setTheme(R.style.AppDarkTheme_actionBar);
        //endregion

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_torrent);
        // permitAll switches off StrictMode's thread checks, which lets Get read a response body
        // on the main thread without a NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.torrent_search);
        FILMIX_DOMAIN = Domain.Get(this);
        FILMIX_ID = getIntent().getStringExtra("fid");
        THEME = getIntent().getBooleanExtra("t", false);

        FAST_SEARCH = true;
        TORRENTINO_SEARCH = true;
        // Read once here; every parser compares its own counter against this value.
        maxResults = Prefs.Count.Get(this);
        lst = (ListView) findViewById(R.id.torrents_list);
        // A row click looks up TORRENTS_URIS by position and picks the actions from whether the
        // record has a magnet, a torrent address, or both.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String record = TORRENTS_URIS.get(position);
                try {
                    // Records come from Json.Magnet; a malformed record or a missing key throws,
                    // and the catch below drops the click silently.
                    JSONObject jsonObject = new JSONObject(record);
                    final String torrent, magnet;
                    torrent = jsonObject.getString("torrent");
                    magnet = jsonObject.getString("magnet");
                    // FAST passes the text "null" as its magnet, and this branch treats that as no
                    // magnet, so only open and download are offered.
                    if (magnet.equals("null")) { // NO MAGNET
                        new MaterialDialog.Builder(Search.this)
                                .items(R.array.type_selection_1)
                                .title(R.string.change_variant)
                                .cancelable(true)
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                        // which is the index of the chosen entry in
                                        // R.array.type_selection_1: 0 opens the torrent address
                                        // and 1 saves the file.
                                        switch (which) {
                                            case 0:
                                                Launcher.Torrent(Search.this, torrent);
                                                break;
                                            case 1:
                                                Random random = new Random();
                                                // The file name is built from the query with spaces
                                                // and ampersands turned into underscores, then the
                                                // host of the torrent address, then a random int in
                                                // brackets. For example, query "A & B" gives
                                                // "A___B_<host>_[<n>].torrent", and the random part
                                                // keeps repeated saves of one title from sharing a
                                                // name.
                                                String filename = QUERY.replace(" ", "_")
                                                        .replace("&", "_")+"_"+ Uri.parse(torrent).getHost()+"_["+random.nextInt()+"].torrent";
                                                Download.Torrent(torrent, Search.this, filename);
                                                break;
                                        }
                                    }
                                })
                                .show();
                    } else { // MAGNET AVAILABLE
                        // An empty torrent address, as YOHOHO and Underverse records carry, sends
                        // the magnet straight to Launcher.Magnet with no dialog.
                        if (torrent.length() == 0) { // MAGNET ONLY
                            Launcher.Magnet(Search.this, magnet);
                        } else {
                            // When both are present, R.array.type_selection adds a third entry at
                            // index 2 that launches the magnet.
                            new MaterialDialog.Builder(Search.this)
                                    .items(R.array.type_selection)
                                    .title(R.string.change_variant)
                                    .cancelable(true)
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                            switch (which) {
                                                case 0:
                                                    Launcher.Torrent(Search.this, torrent);
                                                    break;
                                                case 1:
                                                    Random random = new Random();
                                                    String filename = QUERY.replace(" ", "_")
                                                            .replace("&", "_")+"_"+ Uri.parse(torrent).getHost()+"_["+random.nextInt()+"].torrent";
                                                    Download.Torrent(torrent, Search.this, filename);
                                                    break;
                                                case 2:
                                                    Launcher.Magnet(Search.this, magnet);
                                                    break;
                                            }
                                        }
                                    })
                                    .show();

                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
        // Both lists are recreated together so they start empty and stay index-aligned.
        TORRENTS_ARRAY = new ArrayList<>();
        TORRENTS_URIS = new ArrayList<>();
        // A missing query shows the API error and calls finish, which only schedules the close, so
        // the rest of onCreate still runs; a missing or unknown type also returns from onCreate.
        if (getIntent().hasExtra("q"))
            QUERY = getIntent().getExtras().getString("q");
        else {
            Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
            Search.super.finish();
        }
        if (getIntent().hasExtra("type"))
            TYPE = getIntent().getExtras().getString("type");
        else {
            Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
            Search.super.finish();
            return;
        }
        getSupportActionBar().setSubtitle(QUERY);
        // RUTOR is the first stage of the Get chain; the two paths differ in one segment chosen by
        // TYPE, and QUERY is appended as given.
        if (TYPE.equals(Types.MOVIE))
            URI = Domains.RUTOR(this) + "/search/0/0/000/2/" + QUERY;
        else if (TYPE.equals(Types.SERIAL))
            URI = Domains.RUTOR(this) + "/search/0/4/000/2/" + QUERY;
        else {
            Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
            Search.super.finish();
            return;
        }
        // Sites that receive ORIG_QUERY get the original title when the caller supplies one.
        if(getIntent().hasExtra("orig"))
            ORIG_QUERY = getIntent().getExtras().getString("orig");
        else
            ORIG_QUERY = QUERY;
        // Set before Get so that Parse sends the first page to RUTOR.
        SERVER = Servers.RUTOR;
        // Not cancelable, so the user cannot close it while a stage runs; the stages dismiss it
        // themselves.
        loading = new MaterialDialog.Builder(this)
                .cancelable(false)
                .content(R.string.searching_on_rutor)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();
        // Get starts the chained stages, and the four calls after it start independent requests.
        // Their callbacks append to the same lists as they complete, so the row order depends on
        // response timing.
        Get();
        Torrentom();
        Filmix();
        TorrentBy();
        Underverse();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_torrent, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the torrent Settings screen; the item is still passed on to the superclass
        // afterwards.
        if (item.getItemId() == R.id.go_to_settings) {
            Intent intent = new Intent(this, Settings.class);
            intent.putExtra("theme", THEME);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow behaves like Back, returning to the calling screen rather than a declared
        // parent activity.
        super.onBackPressed();
        return true;
    }

    /**
     * Loads the Filmix download page for FILMIX_ID with browser-like headers and a random user
     * agent, then turns each file block into a hit with no seed or leech figures.
     */
    private void Filmix() {
        Ion.with(this)
                .load(String.format(FILMIX_TORRENT_API, FILMIX_DOMAIN, FILMIX_ID))
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Referer", FILMIX_DOMAIN)
                .addHeader("Upgrade-Insecure-Requests", "1")
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(Search.this))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A network error leaves the list unchanged, and nothing is logged.
                        if(e==null) {
                            String data = result.getResult();
                            int x = 0;
                            String size,name,magnet,url,json;
                            // Each pass moves the cursor 23 characters, the marker's length, past
                            // the next file block, so the loop ends when no block is left or when
                            // data is cleared at the limit.
                            while (data.contains("<div class=\"file-item\">")) {
                                data = data.substring(data.indexOf("<div class=\"file-item\">") + 23);
                                // The block text up to its closing div becomes the display name
                                // without further cleanup.
                                String item = data.substring(0, data.indexOf("</div>"));
                                data = data.substring(data.indexOf("</div>"));
                                name = item;
                                // Size is the text inside the last opening parenthesis up to the
                                // next closing one; for "Film (1.4 GB)" it is "1.4 GB".
                                size = item.substring(item.lastIndexOf("(")+1);
                                size = size.substring(0, size.indexOf(")"));
                                // The download address sits inside the page's location script; the
                                // 22 skips that marker, and the cursor is then moved to the
                                // closing quote.
                                url = data.substring(data.indexOf("window.location.href='")+22);
                                data = url.substring(url.indexOf("'"));
                                url = url.substring(0, url.indexOf("'"));
                                x+=1;
                                if(x == maxResults)
                                    data ="";
                                // The magnet is empty rather than "null", so a click on a Filmix
                                // hit shows the three-entry dialog.
                                magnet = Json.Magnet(url, "");
                                json = Json.Get(name, size, "-", "-", Servers.FILMIX);
                                TORRENTS_URIS.add(magnet);
                                TORRENTS_ARRAY.add(json);
                                // The adapter is rebuilt from the whole list after every hit, so
                                // results from all sources appear together.
                                final String[] values = new String[TORRENTS_ARRAY.size()];
                                int i = 0;
                                for(String t : TORRENTS_ARRAY){
                                    values[i] = t;
                                    i += 1;
                                }
                                Torrents adapter = new Torrents(Search.this, values);
                                lst.setAdapter(adapter);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the YOHOHO search page for QUERY and hands it to Parse; it is the last stage of the
     * chain, reached from TORRENTINO and every failure path of Get.
     */
    private void GetY() {
        loading.setContent(R.string.search_on_yohoho);
        SERVER = Servers.YOHOHO;
        try {
            // UTF-8 is a charset every Java platform must support, so this encode call does not
            // throw in practice.
            URI ="https://4h0y.yohoho.cc/?title="+ URLEncoder.encode(QUERY, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        loading.show();
        Ion.with(this)
                .load(URI)
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(Search.this))
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("Referer", "https://4h0y.yohoho.cc/")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e == null) {
                            // SERVER was set to YOHOHO above, so Parse calls YOHOHO, which also
                            // dismisses the dialog.
                            Parse(result.getResult());
                        }else{
                            Log.e("eer", e.getMessage() + "/");
                        }
                        // Dismissed on both outcomes so the non-cancelable dialog cannot stay on
                        // screen.
                        loading.dismiss();
                    }
                });
    }

    /**
     * Sends a page fetched by Get or GetY to the parser named by SERVER; an unmatched tag discards
     * the page, and a null tag would throw because a switch on a String calls hashCode.
     */
    private void Parse(String data) {
        switch (SERVER) {
            case Servers.RUTOR:
                RUTOR(data);
                break;
            case Servers.FAST_TORRENT:
                FAST(data);
                break;
            case Servers.TORRENTINO:
                TORRENTINO(data);
                break;
            case Servers.YOHOHO:
                YOHOHO(data);
                break;
        }
    }

    /**
     * Walks a RUTOR results page with a moving cursor: each pass jumps past the next download-link
     * marker and cuts the torrent address, magnet, name, size, seeds and leechers, in that order,
     * from the text that follows.
     */
    private void RUTOR(String data) {
        int x = 0;
        try {
            String seeds, leech, size, name, torrent, magnet, json;
            while (data.contains("<a class=\"downgif\" href=\"")) {
                // The 25 skips the length of the download-link marker.
                data = data.substring(data.indexOf("<a class=\"downgif\" href=\"") + 25);
                torrent = data.substring(0, data.indexOf("\""));
                data = data.substring(data.indexOf("\""));
                // Relative links get the RUTOR root from Domains so that Launcher and Download
                // receive a full address.
                if (torrent.startsWith("/"))
                    torrent = Domains.RUTOR(this) + torrent;
                // The magnet runs from its scheme up to the closing quote.
                data = data.substring(data.indexOf("magnet:?"));
                magnet = data.substring(0, data.indexOf("\""));
                String links = Json.Magnet(torrent, magnet);
                data = data.substring(data.indexOf("\"") + 1);
                // The name is the text between the next tag end and the following "<".
                data = data.substring(data.indexOf("\">") + 2);
                name = data.substring(0, data.indexOf("<"));
                data = data.substring(data.indexOf("<") + 12);
                // Size is the first right-aligned cell, with non-breaking space entities turned
                // into spaces; for seeds and leechers those entities are removed instead.
                size = data.substring(data.indexOf("<td align=\"right\">") + 18);
                data = size.substring(size.indexOf("<"));
                size = size.substring(0, size.indexOf("<"))
                        .replace("&nbsp;", " ");
                seeds = data.substring(data.indexOf("alt=\"S\" />") + 10);
                data = seeds.substring(seeds.indexOf("<"));
                seeds = seeds.substring(0, seeds.indexOf("<"))
                        .replace("&nbsp;", "");
                leech = data.substring(data.indexOf("class=\"red\">") + 12);
                data = leech.substring(leech.indexOf("<"));
                leech = leech.substring(0, leech.indexOf("<"))
                        .replace("&nbsp;", "");
                json = Json.Get(name, size, seeds, leech, SERVER);
                TORRENTS_URIS.add(links);
                TORRENTS_ARRAY.add(json);
                x += 1;
                // Clearing data makes the while test fail, which ends the walk at the limit.
                if (x == maxResults)
                    data = "";
            }
            final String[] values = new String[TORRENTS_ARRAY.size()];
            int i = 0;
            for (String t : TORRENTS_ARRAY) {
                values[i] = t;
                i += 1;
            }
            Torrents adapter = new Torrents(this, values);
            lst.setAdapter(adapter);
            // Sets the Torrentino search address for TYPE before moving on to TORRENTINO.
            if (TYPE.equals(Types.MOVIE))
                URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + Uri.encode(QUERY);
            else if (TYPE.equals(Types.SERIAL))
                URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + Uri.encode(QUERY);
            else {
                Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
                Search.super.finish();
            }
            // Control passes to the TORRENTINO stage; any exception above skips both the list
            // refresh and this call, which ends the chain there.
            SERVER = Servers.TORRENTINO;
            Get();
        } catch (Exception ignored) {
            loading.dismiss();
        }
    }

    /**
     * Handles FAST pages in two phases chosen by FAST_SEARCH: the first reads a search page and
     * stores the address of the first hit's page in URI, and the second reads that page's file
     * list.
     */
    private void FAST(String data) {
        if (FAST_SEARCH) {
            try {
                // The 24 skips the url meta marker; the hit's block runs up to the fixed closing
                // sequence that follows it.
                data = data.substring(data.indexOf("itemprop=\"url\" content=\"") + 24);
                String item = data.substring(0, data.indexOf("</em></div></div></div>"));
                String uri = item.substring(0, item.indexOf("\""));
                URI = Domains.FAST(this) + uri;
                // A hit page carrying the removal notice is replaced by the Torrentino search for
                // TYPE, and the flag stays set; otherwise the flag is cleared so the next FAST
                // page is read as a file list.
                if (item.contains("Торренты удалены по требованию правообладателя")) {
                    if (TYPE.equals(Types.MOVIE))
                        URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + Uri.encode(QUERY);
                    else if (TYPE.equals(Types.SERIAL))
                        URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + Uri.encode(QUERY);
                    else {
                        Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
                        Search.super.finish();
                    }
                } else {
                    FAST_SEARCH = false;
                }
            } catch (Exception ignored) {
            }
        } else {
            int x = 0;
            String seeds, size, name, torrent, magnet, json;
            // Each pass starts at the next row whose class begins with c2 and reads the name, the
            // size in c3, the seeds in c5 and the download link, in that order.
            while (data.contains("<div class='c2")) {
                data = data.substring(data.indexOf("<div class='c2"));
                data = data.substring(data.indexOf("<b>") + 3);
                name = data.substring(0, data.indexOf("</b>"));
                // The row holds only the release label, so QUERY is put in front, giving "QUERY |
                // label".
                name = QUERY + " | " + name;
                data = data.substring(data.indexOf("</b>"));
                size = data.substring(data.indexOf("<div class='c3'>") + 16);
                data = size.substring(size.indexOf("</"));
                size = size.substring(0, size.indexOf("</"));
                seeds = data.substring(data.indexOf("div class='c5'>") + 15);
                data = seeds.substring(seeds.indexOf("</"));
                seeds = seeds.substring(0, seeds.indexOf("</"));
                torrent = data.substring(data.indexOf("<a href=\"") + 9);
                data = torrent.substring(torrent.indexOf("\""));
                torrent = torrent.substring(0, torrent.indexOf("\""));
                torrent = Domains.FAST(this) + torrent;
                // FAST gives no magnet; the text "null" is what the click handler checks to offer
                // only open and download.
                magnet = "null";
                json = Json.Magnet(torrent, magnet);
                TORRENTS_URIS.add(json);
                // Leechers are not shown on this page, so "-" fills that slot.
                json = Json.Get(name, size, seeds, "-", Servers.FAST_TORRENT);
                TORRENTS_ARRAY.add(json);
                x += 1;
                if (x == maxResults)
                    data = "";
            }
            final String[] values = new String[TORRENTS_ARRAY.size()];
            int i = 0;
            for (String t : TORRENTS_ARRAY) {
                values[i] = t;
                i += 1;
            }
            Torrents adapter = new Torrents(this, values);
            lst.setAdapter(adapter);
            // After the listing, URI is pointed at the Torrentino search for TYPE.
            if (TYPE.equals(Types.MOVIE))
                URI = Domains.TORRENTINO(this) + "/search?type=movies&search=" + Uri.encode(QUERY);
            else if (TYPE.equals(Types.SERIAL))
                URI = Domains.TORRENTINO(this) + "/search?type=shows&search=" + Uri.encode(QUERY);
            else {
                Toast.makeText(Search.this, R.string.api_error, Toast.LENGTH_SHORT).show();
                Search.super.finish();
            }
        }
    }

    /**
     * POSTs ORIG_QUERY as the "search" form field with browser-like headers and parses every
     * result row in the reply.
     */
    private void TorrentBy() {
        Ion.with(this)
                .load("POST", "http://torrent.by/search/")
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Referer", "http://torrent.by/")
                .addHeader("Origin", "http://torrent.by")
                .setBodyParameter("search", ORIG_QUERY)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String data = result.getResult();
                            int x = 0;
                            String seeds, leech, size, name, torrent, magnet, json;
                            // The first statement moves the cursor past the marker, so a row that
                            // throws later is skipped on the next pass instead of being read again
                            // forever.
                            while (data.contains("<a class=\"dwnld\" href=\"")) {
                                try {
                                    data = data.substring(data.indexOf("<a class=\"dwnld\" href=\"") + 23);
                                    torrent = data.substring(0, data.indexOf("\""));
                                    data = data.substring(data.indexOf("\""));
                                    // Links that do not start with http get the site root
                                    // prepended.
                                    if (!torrent.startsWith("http"))
                                        torrent = "http://torrent.by" + torrent;
                                    magnet = data.substring(data.indexOf("magnet:?"));
                                    data = magnet.substring(magnet.indexOf("\""));
                                    magnet = magnet.substring(0, magnet.indexOf("\""));
                                    name = data.substring(data.indexOf("<a name=\"search_select\" "));
                                    data = name.substring(name.indexOf("</a></td>"));
                                    // Tags are stripped from the link cell so only its visible
                                    // text is kept as the name.
                                    name = name.substring(0, name.indexOf("</a></td>"))
                                            .replaceAll("<[^>]*>", "");
                                    // 37, 26 and 24 are the lengths of the markers before the
                                    // size, seeds and leechers values.
                                    size = data.substring(data.indexOf("</td><td style=\"white-space:nowrap;\">") + 37);
                                    data = size.substring(size.indexOf("</td>"));
                                    size = size.substring(0, size.indexOf("</td>"));
                                    seeds = data.substring(data.indexOf("<font color=\"green\">&uarr;") + 26);
                                    data = seeds.substring(seeds.indexOf("</font>"));
                                    seeds = seeds.substring(0, seeds.indexOf("</font>")).trim();
                                    leech = data.substring(data.indexOf("<font color=\"red\">&darr;") + 24);
                                    data = leech.substring(leech.indexOf("</font>"));
                                    leech = leech.substring(0, leech.indexOf("</font>")).trim();
                                    json = Json.Magnet(torrent, magnet);
                                    TORRENTS_URIS.add(json);
                                    json = Json.Get(name, size, seeds, leech, Servers.TORRENTBY);
                                    TORRENTS_ARRAY.add(json);
                                    x += 1;
                                    // The limit counts only rows that parsed fully, because x is
                                    // incremented after both lists have been appended.
                                    if (x == maxResults)
                                        data = "";
                                } catch (Exception ignored) {
                                }
                            }
                            final String[] values = new String[TORRENTS_ARRAY.size()];
                            int i = 0;
                            for (String t : TORRENTS_ARRAY) {
                                values[i] = t;
                                i += 1;
                            }
                            Torrents adapter = new Torrents(Search.this, values);
                            lst.setAdapter(adapter);
                        }
                    }
                });
    }

    /**
     * Handles Torrentino pages in two phases chosen by TORRENTINO_SEARCH. First it reads the
     * search page and fetches the first hit through Get with SERVER unchanged, so the reply comes
     * back here; then it reads that hit's table of releases.
     */
    private void TORRENTINO(String data) {
        if (TORRENTINO_SEARCH) {
            // The no-results message skips straight to the YOHOHO stage.
            if (!data.contains("Увы, по этому запросу ничего не найдено")) {
                // 25 is the length of the link marker; a relative link gets the Torrentino root.
                data = data.substring(data.indexOf("<a target=\"_blank\" href=\"") + 25);
                String uri = data.substring(0, data.indexOf("\""));
                if (uri.startsWith("/"))
                    uri = Domains.TORRENTINO(this) + uri;
                // Cleared before Get so the next Torrentino page is read as a release table
                // instead of being followed again.
                TORRENTINO_SEARCH = false;
                URI = uri;
                Get();
            } else {
                // The dialog is dismissed here, and GetY shows it again with the YOHOHO text.
                loading.dismiss();
                SERVER = Servers.YOHOHO;
                try {
                    URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            }
        } else {
            if(data.contains("<td class=\"column first quality\">")) {
                // Inside the loop, mg is a per-row working cursor, and data only moves forward
                // when the magnet is cut, which leaves it at the text after that row's magnet.
                data = data.substring(data.indexOf("<td class=\"column first quality\"><span>")+20);
                int x = 0;
                String quality, video, audio, name, torrent, magnet, json, seeds, leech, size, mg;
                while (data.contains("<td class=\"column first quality\">")){
                    mg = data.substring(data.indexOf("<td class=\"column first quality\">") + 33);
                    quality = mg.substring(mg.indexOf("<span class=\"icon\"></span>")+26);
                    mg = quality.substring(quality.indexOf("</"));
                    quality = quality.substring(0, quality.indexOf("</")).replace("<span class=\"one\">", "").trim();
                    video = mg.substring(mg.indexOf("<td class=\"column video\">") + 25);
                    mg = video.substring(video.indexOf("</"));
                    video = video.substring(0, video.indexOf("</"));
                    audio = mg.substring(mg.indexOf("<td class=\"column audio\">") + 25);
                    mg = audio.substring(audio.indexOf("</"));
                    audio = audio.substring(0, audio.indexOf("</"));
                    // Torrentino rows carry no title, so the name is built as "QUERY | quality |
                    // video | audio" from the row's cells.
                    name = QUERY +" | "+quality+" | "+video+" | "+audio;
                    size = mg.substring(mg.indexOf("<td class=\"column size\">") + 24);
                    mg = size.substring(size.indexOf("</"));
                    size = size.substring(0, size.indexOf("</"));
                    seeds = mg.substring(mg.indexOf("<span class=\"seed\">") + 19);
                    mg = seeds.substring(seeds.indexOf("</"));
                    seeds = seeds.substring(0, seeds.indexOf("</"));
                    leech = mg.substring(mg.indexOf("<span class=\"leech\">") + 20);
                    mg = leech.substring(leech.indexOf("</"));
                    leech = leech.substring(0, leech.indexOf("</"));
                    // The torrent address and the magnet are read from the data-torrent and
                    // data-default attributes.
                    torrent = mg.substring(mg.indexOf("data-torrent=\"") + 14);
                    mg = torrent.substring(torrent.indexOf("\""));
                    torrent = torrent.substring(0, torrent.indexOf("\""));
                    magnet = mg.substring(mg.indexOf("data-default=\"") + 14);
                    data = magnet.substring(magnet.indexOf("\""));
                    magnet = magnet.substring(0, magnet.indexOf("\""));
                    json = Json.Magnet(torrent, magnet);
                    TORRENTS_URIS.add(json);
                    json = Json.Get(name, size, seeds, leech, Servers.TORRENTINO);
                    TORRENTS_ARRAY.add(json);
                    x += 1;
                    if(x == maxResults)
                        data ="";
                }
                final String[] values = new String[TORRENTS_ARRAY.size()];
                int i = 0;
                for(String t : TORRENTS_ARRAY){
                    values[i] = t;
                    i += 1;
                }
                Torrents adapter = new Torrents(this, values);
                lst.setAdapter(adapter);
                // Every outcome of the release-table phase ends by handing over to GetY.
                loading.dismiss();
                SERVER = Servers.YOHOHO;
                try {
                    URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            } else {
                loading.dismiss();
                SERVER = Servers.YOHOHO;
                try {
                    URI = "https://4h0y.yohoho.cc/?title=" + URLEncoder.encode(QUERY, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                loading.setContent(R.string.search_on_yohoho);
                GetY();
            }
        }

    }

    private void Torrentom() {
        // Makes two requests: a quick search for ORIG_QUERY whose first result link is followed,
        // then a parse of that page's release rows; a fresh random number below 999999999 in the
        // address makes each search URL distinct, and the one-argument URLEncoder.encode uses the
        // platform default charset.
        Ion.with(this)
                .load(String.format(TORRENTOM_API,
                        TORRENTOM_DOMAIN, new Random().nextInt(999999999),
                        URLEncoder.encode(ORIG_QUERY)
                ))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e == null) {
                            String data = result.getResult();
                            try {
                                int start = data.indexOf("<td><a href=\"");
                                // Results are taken only when the marker appears after the first
                                // character; otherwise "not_found" is logged.
                                if (start > 0) {
                                    // 13 is the marker's length, and the link runs to the end of
                                    // its tag.
                                    data = data.substring(start + 13);
                                    String url = data.substring(0, data.indexOf("\">"));
                                    if (url.startsWith("/"))
                                        url = String.format("%s%s", TORRENTOM_DOMAIN, url);
                                    Ion.with(Search.this)
                                            .load(url)
                                            .noCache()
                                            .asString()
                                            .withResponse()
                                            .setCallback(new FutureCallback<Response<String>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<String> result) {
                                                    if (e == null) {
                                                        String data = result.getResult();
                                                        String seeds, leech, size, name, torrent, magnet, json;
                                                        int c = 0;
                                                        // Each row is found by its 200-wide name cell; the
                                                        // try wraps one row, and the cursor has already
                                                        // moved past the marker, so a bad row is skipped.
                                                        while (data.contains("<td width=\"200\">")) {
                                                            try {
                                                                data = data.substring(data.indexOf("<td width=\"200\">") + 16);
                                                                name = data.substring(0, data.indexOf("</td>"));
                                                                data = data.substring(data.indexOf("</td>") + 5);
                                                                data = data.trim();
                                                                // Line breaks are dropped and HTML entities decoded
                                                                // by Html.fromHtml so the name shows as plain text.
                                                                name = name.replace("<br/>", "");
                                                                name = Html.fromHtml(name).toString();
                                                                size = data.substring(0, data.indexOf("</td>"));
                                                                data = data.substring(data.indexOf("</td>"));
                                                                // The size cell keeps everything after its first 19
                                                                // characters, trimmed.
                                                                size = size.substring(19);
                                                                size = size.trim();
                                                                // Seeds follow the sort attribute: 21 skips the
                                                                // attribute name, then the attribute value and its
                                                                // closing "\">" are skipped.
                                                                seeds = data.substring(data.indexOf("<td data-sort-value=\"") + 21);
                                                                seeds = seeds.substring(seeds.indexOf("\">") + 2);
                                                                data = seeds.substring(seeds.indexOf("</td>"));
                                                                seeds = seeds.substring(0, seeds.indexOf("</td>"));
                                                                magnet = data.substring(data.indexOf("magnet:?"));
                                                                data = magnet.substring(magnet.indexOf("\""));
                                                                magnet = magnet.substring(0, magnet.indexOf("\""));
                                                                // The torrent link is the site-relative download
                                                                // path, made absolute with TORRENTOM_DOMAIN.
                                                                torrent = data.substring(data.indexOf("/downloadt.php"));
                                                                data = torrent.substring(torrent.indexOf("\""));
                                                                torrent = torrent.substring(0, torrent.indexOf("\""));
                                                                torrent = String.format("%s%s", TORRENTOM_DOMAIN, torrent);
                                                                magnet = Json.Magnet(torrent, magnet);
                                                                // The display text becomes "name | size", and it is
                                                                // passed to Json.Get in the name slot, with a dash for
                                                                // the size, then the seeds and a dash for leechers.
                                                                name = String.format("%s | %s", name, size);
                                                                leech = "-";
                                                                json = Json.Get(name, "-", seeds, leech, Servers.TORRENTOM);
                                                                TORRENTS_URIS.add(magnet);
                                                                TORRENTS_ARRAY.add(json);
                                                                c += 1;
                                                                if (c == maxResults)
                                                                    data = "";
                                                            } catch (Exception ignored) {
                                                            }
                                                        }
                                                        final String[] values = new String[TORRENTS_ARRAY.size()];
                                                        int i = 0;
                                                        for (String t : TORRENTS_ARRAY) {
                                                            values[i] = t;
                                                            i += 1;
                                                        }
                                                        Torrents adapter = new Torrents(Search.this, values);
                                                        lst.setAdapter(adapter);
                                                    }
                                                }
                                            });
                                } else {
                                    Log.e("torrentom_search", "not_found");
                                }
                            } catch (Exception ignored) {
                            }

                        } else {
                            Log.e("torrentom_net_error", e.getMessage() + "/");
                        }
                    }
                });
    }

    /**
     * POSTs ORIG_QUERY to the Underverse tracker search as a windows-1251 form body and hands each
     * table row to UndeverseParse.
     */
    private void Underverse(){
        String encodedQuery = "";
        try {
            // If this encoding throws, encodedQuery stays empty and the search is sent with an
            // empty nm field.
            encodedQuery = URLEncoder.encode(ORIG_QUERY, "windows-1251");
        }catch (Exception ignored){
            
        }
        // The body is built by hand so the value keeps its windows-1251 encoding.
        String body = "max=1&to=1&nm="+encodedQuery;
        Ion.with(this)
                .load("POST", String.format(UNDERVERSE_API, UNDERVERSE_DOMAIN))
                .noCache()
                .userAgent(AnyHelper.RNDUserAgent(Search.this))
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Origin", "http://underverse.in")
                .addHeader("Referer", "http://underverse.in/tracker.php")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .setStringBody(body)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(e==null){
                            String data = result.getResult();
                            // Each row spans from its opening tag to the first closing tr, and the
                            // cursor is left at that closing tag so the next search finds the
                            // following row; no maxResults limit applies to this source.
                            while (data.contains("<tr class=\"tCenter\" id=")){
                                String item = data.substring(data.indexOf("<tr class=\"tCenter\""));
                                data = item.substring(item.indexOf("</tr>"));
                                item = item.substring(0, item.indexOf("</tr>"));
                                UndeverseParse(item);
                            }
                        }
                    }
                });
    }

    /**
     * Parses one Underverse row and adds it only if the row contains a quoted magnet; each field
     * is cut from what follows the previous one, and every substring cut happens before the adds,
     * so a failing row adds nothing.
     */
    private void UndeverseParse(String row){
        if(row.contains("\"magnet:?")) {
            try {
                String item = row.substring(row.indexOf("<a class=\"genmed\" href=\""));
                String name = item.substring(0, item.indexOf("</a>"));
                item = item.substring(item.indexOf("</a>"));
                name = name.replaceAll("<[^>]*>", "");
                // The magnet runs from "magnet:?x" up to the closing quote.
                item = item.substring(item.indexOf("magnet:?x"));
                String part = item.substring(item.indexOf("\""));
                String magnet = item.substring(0, item.indexOf("\""));
                item = part.substring(part.indexOf("<a class=\"small tr-dl\" href="));
                part = item.substring(item.indexOf("</a>"));
                item = item.substring(0, item.indexOf("</a>"));
                // Size is the visible text of the download link, with tags stripped and
                // non-breaking spaces turned into spaces.
                String size = item.replaceAll("<[^>]*>", "").replace("&nbsp;", " ");
                int seedsIndex = part.indexOf("title=\"Seeders\"><b>");
                String seeds;
                // A missing seeds marker gives -1, and -1 + 19 = 18 is still a valid substring
                // start, so the cuts below can run; hasSeeds then replaces the value with "0".
                boolean hasSeeds = seedsIndex > 0;
                seedsIndex +=19;
                seeds = part.substring(seedsIndex);
                item = seeds.substring(seeds.indexOf("</b>"));
                part = seeds.substring(0, seeds.indexOf("</b>"));
                if (!hasSeeds)
                    seeds = "0";
                else
                    seeds = part;
                // Leechers follow a 19-character title attribute marker.
                String leech = item.substring(item.indexOf("title=\"Личеров\"><b>")+19);
                part = leech.substring(leech.indexOf("</b>"));
                leech = leech.substring(0, leech.indexOf("</b>"));
                // An empty torrent address makes a click launch the magnet directly.
                String json = Json.Magnet("", magnet);
                TORRENTS_URIS.add(json);
                json = Json.Get(name, size, seeds, leech, Servers.UNDERVERSE);
                TORRENTS_ARRAY.add(json);
                final String[] values = new String[TORRENTS_ARRAY.size()];
                int i = 0;
                for(String t : TORRENTS_ARRAY){
                    values[i] = t;
                    i += 1;
                }
                // The list is rebuilt after each row because rows arrive one call at a time.
                Torrents adapter = new Torrents(this, values);
                lst.setAdapter(adapter);
            }catch (Exception ignored){}
        }
    }

    /**
     * Parses the YOHOHO page: each button span holds a magnet in single quotes, followed by the
     * name and a no-wrap size cell; the dialog is dismissed whatever happens.
     */
    private void YOHOHO(String data) {
        int x = 0;
        try {
            String MG, size, name, torrent, magnet;
            while (data.contains("<span class=\"td-btn\"")) {
                data = data.substring(data.indexOf("<span class=\"td-btn\""));
                MG = data.substring(data.indexOf("magnet:?"));
                data = MG.substring(MG.indexOf("'"));
                MG = MG.substring(0, MG.indexOf("'"));
                magnet = MG;
                // Four characters past the closing quote are skipped before the name text, which
                // runs to the next span close.
                data = data.substring(4);
                MG = data.substring(data.indexOf("</span>"));
                name = data.substring(0, data.indexOf("</span>"));
                // 22 is the length of the no-wrap style marker, and the size ends at the next div
                // close.
                data = MG.substring(MG.indexOf("white-space: nowrap;\">") + 22);
                MG = data.substring(data.indexOf("</div>"));
                size = data.substring(0, data.indexOf("</div>")).replace("&nbsp;", " ");
                // No torrent file is offered, so a click opens the magnet directly.
                torrent = "";
                MG = Json.Magnet(torrent, magnet);
                TORRENTS_URIS.add(MG);
                MG = Json.Get(name, size, "-", "-", SERVER);
                TORRENTS_ARRAY.add(MG);
                x += 1;
                if (x == maxResults)
                    data = "";
            }
            final String[] values = new String[TORRENTS_ARRAY.size()];
            int i = 0;
            for (String t : TORRENTS_ARRAY) {
                values[i] = t;
                i += 1;
            }
            Torrents adapter = new Torrents(this, values);
            lst.setAdapter(adapter);
        } catch (Exception e) {
            // A parse failure is logged; hits added before it stay in the lists, but the adapter
            // refresh above is skipped.
            Log.e("ex", e.getMessage() + "/");
        }
        loading.dismiss();
    }

    /**
     * Starts an asynchronous OkHttp GET of URI and routes the outcome: a readable reply goes to
     * Parse on the UI thread, while a network failure or an unsuccessful status falls through to
     * GetY.
     */
    public void Get() {
        loading.show();
        MemoryCache.loadAds(this);
        final Request request = new Request.Builder()
                .url(URI)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on its own thread, so the toast and dialog calls are posted to
                // the UI thread.
                Search.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The toast names the current stage from SERVER before moving on.
                            Toast.makeText(Search.this, SERVER + ": К сожалению торренты не найдены", Toast.LENGTH_SHORT).show();
                            loading.dismiss();
                            GetY();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final okhttp3.Response response) {
                // isSuccessful covers status codes 200 to 299.
                if (response.isSuccessful()) {
                    Search.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The body is read on the UI thread, which the permitAll policy
                                // from onCreate allows; string() also closes the body after
                                // reading it.
                                Parse(response.body().string());
                            } catch (Exception ignored) {
                                loading.dismiss();
                            }
                        }
                    });
                } else {
                    response.close();
                    Search.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Dismissed before the text change so that the next show in
                                // GetY displays the YOHOHO message.
                                loading.dismiss();
                                loading.setContent(R.string.search_on_yohoho);
                            } catch (Exception be) {
                                be.printStackTrace();
                            }
                            GetY();
                        }
                    });
                }
            }
        });

    }
}
