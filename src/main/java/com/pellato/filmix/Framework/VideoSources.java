/*
 * Finds streaming sources for one title by querying several video services at once and shows the
 * hits in a dialog list; tapping a row opens that service's player screen. Search must run first,
 * since it resets every static field, inflates the dialog view and then starts the per-service
 * lookups, whose Ion callbacks all run against that shared state. Each hit appends a display key
 * to MOVIES and a matching service-and-URL key to URLS, and UpdateListView sorts both and rebuilds
 * the list. STATE holds a token per running lookup, and the spinner is hidden once it is empty. A
 * Kinopoisk id found through Kodik or Kinopoisk triggers the Moonwalk, HDGo and AVideo lookups.
 */
package com.pellato.filmix.Framework;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Domain;
import com.pellato.filmix.Helpers.IonReset;
import com.pellato.filmix.Helpers.Text;
import com.pellato.filmix.Services.AVideo;
import com.pellato.filmix.Services.Filmix;
import com.pellato.filmix.Services.HDGO;
import com.pellato.filmix.Services.Kinokiwi;
import com.pellato.filmix.Services.Kinostrana;
import com.pellato.filmix.Services.Kodik;
import com.pellato.filmix.Services.Onlainfilm;
import com.pellato.filmix.Services.Seasonvar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.Plugins;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Zona;

public class VideoSources {
    /**
     * Dialog content view inflated in Search; Loading and UpdateListView find the progress bar and
     * title inside it, so it must be set before any lookup starts.
     */
    private static View group;
    /**
     * Context from the latest Search, used for Ion requests, settings reads, the adapter and
     * starting player activities.
     */
    private static Context context;

    /**
     * True once Kinopoisk has been started for the current search; Kodik checks it so its
     * fallbacks start the Kinopoisk lookup at most once per search.
     */
    private static boolean KP_STATE;
    private static String QUERY = "Revolution";
    private static String YEAR = "2012";
    private static String KPID;
    /**
     * Title from Search's TITLE argument: the body of the Onlainfilm POST, the Seasonvar
     * autocomplete query and the "t" or "ru" extra passed to players.
     */
    private static String R_QUERY;
    private static String ZONA_TYPE;

    /**
     * Only the value "S" matters: it enables Seasonvar and makes Zona accept only serial hits.
     */
    private static String ITEM_TYPE;
    /**
     * When non-empty, a Filmix row is added directly with this URL and no network request.
     */
    private static String FILMIX_URI;

    /**
     * Display keys of the form "service]<json>" or "service]<index><json>", where the JSON holds
     * service, quality and translator; the adapter renders them.
     */
    private static ArrayList<String> MOVIES;
    /**
     * Keys of the form "service]<json>" or "service<index>]<json>", where the JSON holds service
     * and url (Zona also adds a "type" flag); the click handler reads the one at the tapped row.
     */
    private static ArrayList<String> URLS;
    private static ListView lst;

    /**
     * Dialog shown by Search; the click handler dismisses it after opening a source.
     */
    private static MaterialDialog dialog;

    /**
     * Sorted copy of URLS rebuilt on each UpdateListView; list position i is looked up here, so it
     * must line up with the sorted display rows.
     */
    private static String[] URL_LIST;
    /**
     * Concatenated tokens such as "kodikzona" for lookups still in flight; each callback deletes
     * its own token with replace, and an empty string hides the progress bar.
     */
    private static String STATE="";

    /**
     * Incremented by each Search. Callbacks started by an earlier search compare against it and
     * return without touching the lists or STATE.
     */
    private static int SEARCH_ID;

    /**
     * Kinopoisk and Zona templates are filled with String.replace, not String.format: KP_API also
     * holds the escapes %5B and %5D, which format would read as specifiers, and ZONA_API's %d
     * receives a domain string rather than a number.
     */
    private static final String
            KINOKIWI_SEARCH_API = "http://www.kinokiwi.com/services/films/search_slr.php?term=",
            MOONWALK_SEARCH_API = "http://moonwalk.cc/api/videos.json?api_token=YOUR_MOONWALK_TOKEN&kinopoisk_id=",
            HDGO_SEARCH_API = "http://hdgo.cc/api/video.json?token=YOUR_HDGO_TOKEN&kinopoisk_id=",
            KP_API ="https://www.kinopoisk.ru/s/type/film/find/%q/m_act%5Byear%5D/%y/",
            KODIK_SEARCH_API="https://kodikapi.com/search?token=YOUR_KODIK_TOKEN&strict=true&title=%s&year=%s",
            AVI_API="https://apivideo.ru/videos.json?kpid=%s",
            ONLAINFILM_SEARCH_API="%s/load/",
            ZONA_API="%d/ajax/suggest/%q";

    /**
     * Runs only when the AVideo setting is on and uses KPID, so it is started from Kinopoisk or
     * Kodik once an id exists; any JSON object without an "error" key counts as a hit.
     */
    private static void AVideo(){
        if (Settings.SERVICES.AVIDEO.get(context)){
            Loading();
            STATE+="AVIDEO";
            // Captures the search generation; a reply arriving after a newer Search sees a
            // different SEARCH_ID and is dropped.
            final int searchId = SEARCH_ID;
            Ion.with(context)
                    .load(String.format(AVI_API, KPID))
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (searchId != SEARCH_ID) return;
                            // The token is cleared before parsing, so the spinner can stop even
                            // when the reply fails or holds nothing.
                            STATE = STATE.replace("AVIDEO", "");
                            UpdateListView();
                            if (e==null){
                                try{
                                    String out = result.getResult();
                                    JSONObject ob = new JSONObject(out);
                                    // An "error" key means no video for this id; nothing is added.
                                    if (ob.has("error")){
                                        Log.e("avideo_search", "query_not_found");
                                    } else {
                                        // The display entry carries no quality or translator,
                                        // giving one generic AVideo row.
                                        JSONObject obb = new JSONObject();
                                        obb.put("service", "AVideo");
                                        obb.put("quality", "");
                                        obb.put("translator", "");
                                        // The prefixed key is checked so repeated lookups for the
                                        // same id, from both Kodik and Kinopoisk, add only one
                                        // row.
                                        if (!MOVIES.contains("avideo]" + obb.toString())){
                                            MOVIES.add("avideo]" + obb.toString());

                                            JSONObject g = new JSONObject();
                                            g.put("service", "avideo");
                                            // The URL is left empty because the click handler
                                            // opens AVideo with KPID, not with this value.
                                            g.put("url", "");
                                            URLS.add("avideo]" + g.toString());
                                            UpdateListView();
                                        }
                                    }

                                } catch (Exception es){
                                    Log.e("avideo_search", "try_err: " + es.getMessage());
                                }
                            } else{
                                Log.e("avideo_search", "net_err: " + e.getMessage());
                            }
                        }
                    });
        }
    }
    /**
     * Adds a Filmix row synchronously from FILMIX_URI without any request; Search calls it only
     * when FILMIX_URI is non-empty.
     */
    private static void Filmix(){

        try {
            JSONObject li = new JSONObject();
            li.put("service", "Filmix");
            li.put("quality", "");
            li.put("translator", "");
            if (!MOVIES.contains(li.toString())) {
                MOVIES.add("filmix]" + li.toString());

                JSONObject js = new JSONObject();
                js.put("service", "filmix");
                // The player later receives this URL through the "u" extra.
                js.put("url", FILMIX_URI);
                URLS.add("filmix]" + js.toString());
                UpdateListView();
            }
        } catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Runs when the HDGo setting is on; fetches the video list for KPID and adds one row per array
     * element.
     */
    private static void HDGo() {
        if (Settings.SERVICES.HDGO.get(context)) {
            Loading();
            STATE += "HDGO";
            final int searchId = SEARCH_ID;
            // With no id nothing is requested; only a log line is written.
            if (KPID != null) {
                Ion.with(context)
                        .load(HDGO_SEARCH_API + KPID)
                        .noCache()
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (searchId != SEARCH_ID) return;
                                STATE = STATE.replace("HDGO", "");
                                UpdateListView();
                                if (e == null) {
                                    String out = result.getResult();
                                    try {
                                        JSONArray arr = new JSONArray(out);
                                        // Each element becomes its own row; the loop index keeps
                                        // rows with equal quality and translator apart, for
                                        // example "hdgo]0{...}" and "hdgo]1{...}".
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject ob = arr.getJSONObject(i);
                                            JSONObject obb = new JSONObject();
                                            obb.put("service", "HDGo");
                                            // JSON null fields become empty strings so the display
                                            // JSON always has both keys.
                                            if (ob.isNull("quality")) {
                                                obb.put("quality", "");
                                            } else {
                                                obb.put("quality", ob.getString("quality"));
                                            }
                                            if (ob.isNull("translator")) {
                                                obb.put("translator", "");

                                            } else {
                                                obb.put("translator", ob.getString("translator"));

                                            }
                                            // Any exception in one element, such as a missing
                                            // iframe_url, aborts the remaining elements and is
                                            // logged by the catch below.
                                            if (!MOVIES.contains("hdgo]" + i + obb.toString())) {
                                                MOVIES.add("hdgo]" + i + obb.toString());

                                                JSONObject g = new JSONObject();
                                                g.put("service", "hdgo");
                                                g.put("url", ob.getString("iframe_url"));
                                                // The index sits before "]" here but after it in the
                                                // display key; row i only opens the right link if
                                                // both sorted arrays put matching entries at the
                                                // same position.
                                                URLS.add("hdgo" + i + "]" + g.toString());
                                            }
                                        }
                                        UpdateListView();
                                    } catch (Exception ex) {
                                        Log.e("hdgo_search_err", ex.getMessage() + " / skipping;");
                                    }
                                } else {
                                    Log.e("hdgo_search_err", e.getMessage() + " / skipping;");
                                }
                            }
                        });
            } else {
                Log.e("hdgo_search_err", "KPID is empty, skipping;");
            }
        }
    }

    /**
     * Searches by the encoded "<title> <year>" and takes only the first hit, and only when its year
     * equals YEAR exactly as a string.
     */
    private static void Kinokiwi(){
        Loading();
        STATE+="kinokiwi";
        final int searchId = SEARCH_ID;
        String inp = KINOKIWI_SEARCH_API + Uri.encode(String.format("%s %s", QUERY, YEAR));
        // The request is rewritten to go through a proxy URL that takes the target address as its
        // query string.
        inp = inp.replace("http://www.kinokiwi.com/", "http://proxy.example/proxy.php?http://www.kinokiwi.com/");
        Ion.with(context)
                .load(inp)
                .noCache()
                .addHeader("Accept-Encoding", "identity")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        STATE = STATE.replace("kinokiwi", "");
                        UpdateListView();
                        if (e==null){
                            try {
                                String src = result.getResult();
                                // Text before the first "[" is dropped so the JSON array can be
                                // parsed; a body with no "[" makes indexOf return -1, substring
                                // throws and the catch logs it.
                                if (!src.startsWith("[")){
                                    src = src.substring(src.indexOf("["));
                                }
                                JSONArray obj = new JSONArray(src);
                                // An empty array logs "empty_json"; a non-empty one is judged by
                                // its first element only.
                                if (obj.length()>0){
                                    JSONObject jobj = obj.getJSONObject(0);
                                    String id = jobj.getString("id");
                                    String year = jobj.getString("year");
                                    // A first hit with year "2011" while YEAR is "2012" is
                                    // rejected with "year_error", even if a later element matches.
                                    if (year.equals(YEAR)){

                                        JSONObject bl = new JSONObject();
                                        bl.put("service", "Kinokiwi");
                                        bl.put("translator", "");
                                        bl.put("quality", "");

                                        MOVIES.add("kinokiwi]" + bl.toString());

                                        JSONObject ob_uri = new JSONObject();
                                        ob_uri.put("service", "kinokiwi");
                                        ob_uri.put("url", id);
                                        URLS.add("kinokiwi]" + ob_uri.toString());
                                        UpdateListView();

                                    } else {
                                        Log.e("kinokiwi_search", "year_error");
                                    }

                                } else {
                                    Log.e("kinokiwi_search", "empty_json");
                                }
                            } catch (Exception u){
                                Log.e("kinokiwi_search", "err_while_parse_json: " + u.getMessage());
                            }
                        } else {
                            Log.e("kinokiwi_search", "err_while_download_json: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Looks up the Kinopoisk id by scraping the search results page; afterwards, or when scraping
     * fails but KPID already holds a value, it starts Moonwalk, HDGo and AVideo. It adds no STATE
     * token and no rows itself.
     */
    private static void Kinopoisk(){
        // Set before the request so Kodik's fallback branches do not start a second Kinopoisk
        // lookup for this search.
        KP_STATE=true;
        final int searchId = SEARCH_ID;
        // The encoded title replaces %q and YEAR replaces %y in the page URL template.
        String KINOPOISK_SEARCH_API = KP_API.replace("%q", Uri.encode(QUERY)).replace("%y", YEAR);
        Ion.with(context)
                .load(KINOPOISK_SEARCH_API)
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Referer", "https://www.kinopoisk.ru/s/")
                .addHeader("Upgrade-Insecure-Requests", "1")
                .addHeader("User-Agent", AnyHelper.RNDUserAgent(context))
                .userAgent(AnyHelper.RNDUserAgent(context))
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        if (e==null){
                            try{
                                String page = result.getResult();
                                    // A page containing the "icon_alert_yes" marker is treated as
                                    // a captcha page and not parsed for an id.
                                    if (!page.contains("icon_alert_yes")){
                                        int posa = page.indexOf("data-id=\"");
                                        // Requires posa > 0, so a match at index 0 counts as not
                                        // found; the id is the text between the opening quote of
                                        // data-id=" and the next quote.
                                        if (posa > 0){
                                            // 9 is the length of data-id=" so the substring starts
                                            // at the first character of the id.
                                            String suba=page.substring(posa+9);
                                            KPID = suba.substring(0, suba.indexOf("\"")).trim();
                                            Moonwalk();
                                            HDGo();
                                            AVideo();
                                        } else {
                                            // When no id is on the page, an id already found by
                                            // Kodik still drives the three id-based lookups.
                                            if (KPID != null && KPID.length()>0){
                                                Moonwalk();
                                                HDGo();
                                                AVideo();
                                            }
                                            Log.e("kp_search", "item_not_found");
                                        }
                                    } else {
                                        if (KPID != null && KPID.length()>0){
                                            Moonwalk();
                                            HDGo();
                                            AVideo();
                                        }
                                        Log.e("kp_search", "captcha_error");
                                    }
                            } catch (Exception z) {
                                // Parse failures also fall back to an existing KPID before
                                // logging.
                                if (KPID != null && KPID.length()>0){
                                    Moonwalk();
                                    HDGo();
                                    AVideo();
                                }
                                Log.e("KPID", "NOT_FOUND");
                            }
                        } else {
                            // On a network error the same fallback applies.
                            if (KPID != null && KPID.length()>0){
                                Moonwalk();
                                HDGo();
                                AVideo();
                            }
                                Log.e("KPID", "NOT_FOUND");
                            }
                        }
                });
    }

    /**
     * Scrapes the site's search page for the first favourite link and adds it as a Kinostrana row;
     * Search runs it only when that setting is on. It adds no STATE token, so the spinner may stop
     * before it replies.
     */
    private static void Kinostrana(){
        // Uri.encode turns spaces into %20, which are swapped for "+" and the year is appended;
        // for example "Big Fish" 2003 becomes q=Big+Fish+2003.
        String ks = "http://kinostrana.tv/search/topics?q="+Uri.encode(QUERY).replace("%20", "+")+"+"+YEAR;
        final int searchId = SEARCH_ID;
        Ion.with(context)
                .load(ks)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        if (e == null){
                            String out = result.getResult();
                            try{
                                int posa = out.indexOf("<div class=\"favourite fav-guest\"><a href=\"");
                                // A match at index 0 counts as not found, as does a missing marker
                                // (-1); nothing is logged in either case.
                                if (posa > 0){
                                    // 42 is the length of the marker text, so the substring starts
                                    // just after the opening quote of the href and the URL runs to
                                    // the next quote.
                                    String subu = out.substring(posa + 42);
                                    String url = subu.substring(0,subu.indexOf("\""));

                                    JSONObject bl = new JSONObject();
                                    bl.put("service", "Kinostrana");
                                    bl.put("quality", "");
                                    bl.put("translator", "");
                                    if (!MOVIES.contains(bl.toString())){
                                        MOVIES.add("kinostrana]" + bl.toString());

                                        JSONObject jk = new JSONObject();
                                        jk.put("service", "kinostrana");
                                        jk.put("url", url);
                                        URLS.add("kinostrana]" + jk.toString());
                                        UpdateListView();
                                    }
                                }
                            } catch (Exception ignored){

                            }
                        }
                    }
                });
    }


    /**
     * Queries Kodik by title and year; besides listing Kodik rows, its first result supplies the
     * Kinopoisk id that drives Moonwalk, HDGo and AVideo, or triggers the Kinopoisk page lookup
     * when that id is missing.
     */
    private static void Kodik(){
        Loading();
        STATE+="kodik";
        final int searchId = SEARCH_ID;
        // Title is URL-encoded and year inserted as the two %s fields of the template.
        String Q = String.format(KODIK_SEARCH_API, Uri.encode(QUERY), YEAR);
        Ion.with(context)
                .load("GET", Q)
                .noCache()
                .addHeader("accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("accept-language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("cache-control", "max-age=0")
                .addHeader("upgrade-insecure-requests", "1")
                .addHeader("user-agent", AnyHelper.RNDUserAgent(context))
                .addHeader(":authority", "kodikapi.com")
                .addHeader(":method", "GET")
                .addHeader(":path", Uri.parse(String.format(KODIK_SEARCH_API, QUERY, YEAR)).getPath())
                .addHeader(":scheme", "https")
                .addHeader("accept-encoding", "gzip, deflate, br")
                .asString(Charset.forName("UTF-8"))
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        STATE = STATE.replace("kodik","");
                        UpdateListView();
                        if (e == null){
                            String out = result.getResult();
                            try {
                                // body is read as UTF-8 text
                                JSONObject o = new JSONObject(out);
                                JSONArray ar = o.getJSONArray("results");
                                // An empty results array throws here, which lands in the catch and
                                // falls back to Kinopoisk.
                                JSONObject first = ar.getJSONObject(0);
                                // A known Kinopoisk id on the first result skips the page scrape
                                // and starts the id-based lookups directly.
                                if (!first.isNull("kinopoisk_id")){
                                    KPID = first.getString("kinopoisk_id");
                                    Moonwalk();
                                    HDGo();
                                    AVideo();
                                } else {
                                    // KP_STATE keeps this from starting a second Kinopoisk lookup
                                    // once one has begun.
                                    if (!KP_STATE){
                                        Kinopoisk();
                                    }
                                }

                                // The id lookup above runs even when the Kodik setting is off;
                                // only the Kodik rows depend on the setting.
                                if (Settings.SERVICES.KODIK.get(context)){

                                    // When the first link contains "/serial/", a single Kodik row
                                    // for that link is added and the other results are ignored.
                                    if (first.getString("link").contains("/serial/")){
                                        JSONObject hj = new JSONObject();
                                        hj.put("service", "Kodik");
                                        hj.put("quality", "");
                                        hj.put("translator", "");
                                        MOVIES.add("kodik]" + hj.toString());

                                        JSONObject o1 = new JSONObject();
                                        o1.put("service", "kodik");
                                        o1.put("url", first.getString("link"));
                                        URLS.add("kodik]" + o1.toString());
                                        UpdateListView();
                                    } else {
                                        // For films every result becomes a row, with
                                        // translation.title as the translator when a translation
                                        // object is present.
                                        for(int i=0;i<ar.length();i++){
                                            JSONObject item = ar.getJSONObject(i);

                                            JSONObject oo = new JSONObject();
                                            oo.put("service", "Kodik");

                                            if (!item.isNull("quality")){
                                                oo.put("quality", item.getString("quality"));
                                            } else {
                                                oo.put("quality", "");
                                            }


                                            if (item.isNull("translation")){
                                                oo.put("translator", "");
                                            } else {
                                                JSONObject tr = item.getJSONObject("translation");
                                                oo.put("translator", String.format("%s", tr.getString("title")));
                                            }

                                            MOVIES.add("kodik]" + i + oo.toString());

                                            JSONObject o1 = new JSONObject();
                                            o1.put("service", "kodik");
                                            o1.put("url", item.getString("link"));
                                            // The index goes before "]" here and after it in the
                                            // display key, so both lists sort in step, as HDGo's.
                                            URLS.add("kodik"+ i + "]" + o1.toString());
                                            UpdateListView();
                                        }
                                    }
                                }
                            } catch (Exception ej){
                                Log.e("kodik_search_err", "Any error: " + ej.getMessage());
                                if (!KP_STATE){
                                    Kinopoisk();
                                }
                            }

                        } else {
                            Log.e("kodik_search_err", "Network error: " + e.getMessage());
                            if (!KP_STATE){
                                Kinopoisk();
                            }
                        }
                    }
                });
    }

    /**
     * Shows the spinner and the "searching" title; called by each lookup that adds a STATE token,
     * and undone by UpdateListView once STATE is empty.
     */
    private static void Loading(){
        ((MaterialProgressBar) group.findViewById(R.id.video_search_progress)).setVisibility(View.VISIBLE);
        ((TextView) group.findViewById(R.id.video_search_dialog_title)).setText(R.string.search_sources);
    }

    /**
     * Runs when the Moonwalk setting is on; requests videos for KPID and lists either a single
     * serial row or one row per film variant.
     */
    private static void Moonwalk(){

        if (Settings.SERVICES.MOONWALK.get(context)){
            Loading();
            STATE+="moonwalk";
            final int searchId = SEARCH_ID;
            Ion.with(context)
                    .load("GET", String.format("%s%s", MOONWALK_SEARCH_API, KPID))
                    .noCache()
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (searchId != SEARCH_ID) return;
                            STATE = STATE.replace("moonwalk", "");
                            UpdateListView();
                            if (e==null){
                                String out = result.getResult();
                                try {
                                    JSONArray ob = new JSONArray(out);
                                    // Only the first element's type decides the branch; an empty
                                    // array throws here and is logged.
                                    JSONObject ff = ob.getJSONObject(0);
                                    // A serial gives one row using the first element's iframe_url;
                                    // the others are ignored.
                                    if (ff.getString("type").equals("serial")){
                                        JSONObject obb = new JSONObject();
                                        obb.put("service", "Moonwalk");
                                        obb.put("quality", "");
                                        obb.put("translator", "");
                                        if (!MOVIES.contains("mw]" + obb.toString())){
                                            MOVIES.add("mw]" + obb.toString());
                                            JSONObject ob_uri = new JSONObject();
                                            ob_uri.put("service", "moonwalk");
                                            ob_uri.put("url", ff.getString("iframe_url"));
                                            URLS.add("mw]" + ob_uri.toString());
                                            UpdateListView();
                                        }
                                    } else {
                                        // Film variants take source_type as the quality and
                                        // translator as the translator, empty strings when null.
                                        for(int i = 0; i<ob.length(); i++){

                                            JSONObject ob_i = ob.getJSONObject(i);
                                            JSONObject obb = new JSONObject();
                                            obb.put("service", "Moonwalk");
                                            if (!ob_i.isNull("source_type")){
                                                obb.put("quality", ob_i.getString("source_type"));
                                            } else {
                                                obb.put("quality", "");
                                            }

                                            if (ob_i.isNull("translator")){
                                                obb.put("translator", "");
                                            } else {
                                                obb.put("translator", ob_i.getString("translator"));
                                            }
                                            // The indexed prefix makes each variant's key unique;
                                            // the URL key puts the index before "]", as in HDGo.
                                            if (!MOVIES.contains("mw]" + i + obb.toString())){
                                                MOVIES.add("mw]" + i + obb.toString());
                                                JSONObject ob_uri = new JSONObject();
                                                ob_uri.put("service", "moonwalk");
                                                ob_uri.put("url", ob_i.getString("iframe_url"));
                                                URLS.add("mw" + i + "]" + ob_uri.toString());
                                            }

                                        }
                                        UpdateListView();
                                    }
                                } catch (Exception s){
                                    Log.e("moonwalk_error", s.getMessage() + " ;");
                                }
                            } else {
                                Log.e("moonwalk_error", e.getMessage() + " ;");
                            }
                        }
                    });
        }
    }
    /**
     * Posts R_QUERY to the site's search form on the domain given by Domain.Onlainfilm and adds
     * the first film link found on the result page.
     */
    private static void Onlainfilm(){
        Loading();
        STATE += "onlainfilm";
        final int searchId = SEARCH_ID;
        // With a domain value of D, the URL becomes D followed by "/load/".
        String url = String.format(ONLAINFILM_SEARCH_API, Domain.Onlainfilm(context));

        // Cookies are removed before the POST, so the form is sent without a stored session.
        IonReset.RemoveCookies(context);
        Ion.with(context)
                .load("POST", url)
                .noCache()
                .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                .addHeader("Cache-Control", "max-age=0")
                .addHeader("Origin", Domain.Onlainfilm(context))
                .addHeader("Referer", url)
                .addHeader("Upgrade-Insecure-Requests", "1")
                .userAgent(AnyHelper.RNDUserAgent(context))
                .setBodyParameter("query", R_QUERY)
                .setBodyParameter("a", "2")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        STATE = STATE.replace("onlainfilm", "");
                        UpdateListView();
                        if (e == null){
                            try {
                                String page = result.getResult();
                                // Requires pos > 0, so a match at index 0 counts as not found.
                                int pos = page.indexOf("<div class=\"film-view\">");
                                if (pos > 0){
                                    String filmView = page.substring(pos);
                                    // 9 is the length of <a href=" so the substring starts at the
                                    // link itself, which runs to the next quote.
                                    String href = filmView.substring(filmView.indexOf("<a href=\"")+9);
                                    String uri = href.substring(0, href.indexOf("\""));

                                    JSONObject bl = new JSONObject();
                                    bl.put("service", "Onlainfilm");
                                    bl.put("quality", "");
                                    bl.put("translator", "");
                                    if (!MOVIES.contains(bl.toString())){
                                        MOVIES.add("onlainfilm]" + bl.toString());
                                        JSONObject bj = new JSONObject();
                                        bj.put("service", "onlainfilm");
                                        bj.put("url", uri);
                                        URLS.add("onlaifilm]" + bj.toString());
                                        UpdateListView();
                                    }

                                } else {
                                    Log.e("onlainfilm_err", "query_not_found");
                                }
                            } catch (Exception eee){
                                Log.e("onlainfilm_err", "exc: " + eee.getMessage());
                            }
                        } else {
                            Log.e("onlainfilm_err", "net_error_" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Entry point. query is the search title, TITLE is the Russian title used for Onlainfilm,
     * Seasonvar and the player screens, and ITEM_TYPE "S" marks a serial. FILMIX_URI must be
     * non-null, because length() is called on it.
     */
    public static void Search(Context context, String query, String year, String TITLE, String ITEM_TYPE, String FILMIX_URI){
        // All per-search fields are reset first because every lookup and callback reads them from
        // static state.
        ZONA_TYPE = null;
        KPID=null;
        VideoSources.context=context;
        // Single and double quotes are stripped from the title before it is used in any URL.
        QUERY=query.replace("'","").replace("\"", "");
        YEAR=year;
        R_QUERY=TITLE;
        VideoSources.ITEM_TYPE=ITEM_TYPE;
        VideoSources.FILMIX_URI=FILMIX_URI;
        KP_STATE=false;

        // Bumping the generation makes callbacks from the previous search return early, so they
        // cannot write into the new lists.
        SEARCH_ID++;
        STATE="";
        // Fresh lists and an empty URL_LIST mean taps before the first hit find nothing; the
        // resulting out-of-range index is swallowed by the catch.
        MOVIES = new ArrayList<>();
        URLS = new ArrayList<>();
        URL_LIST=new String[]{};

        LayoutInflater layoutInflaterAndroid=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the view is placed into the dialog as its custom
        // view.
        group = layoutInflaterAndroid.inflate(R.layout.activity_video_search, null);
        lst = (ListView) group.findViewById(R.id.video_sources_list);
        // Tapped position i indexes URL_LIST, whose entry is passed through Text.Beutifier.JSON
        // and then parsed for its service and url before the matching screen is opened.
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try{
                    JSONObject jj = new JSONObject(Text.Beutifier.JSON(URL_LIST[i]));
                    String service = jj.getString("service");
                    String url = jj.getString("url");
                    switch (service){
                        case "zona":
                            Intent z = new Intent(VideoSources.context, Zona.class);
                            z.putExtra("live", true);
                            z.putExtra("u", url);
                            // Only Zona entries store the "type" flag; it tells the Zona screen
                            // whether the hit is a serial.
                            z.putExtra("type", jj.getBoolean("type"));
                            z.putExtra("t", R_QUERY);
                            VideoSources.context.startActivity(z);
                            break;
                        case "kodik":
                            Intent k  = new Intent(VideoSources.context, Kodik.class);
                            k.putExtra("live", true);
                            k.putExtra("u", url);
                            k.putExtra("t", R_QUERY);
                            VideoSources.context.startActivity(k);
                            break;
                        case "kinokiwi":
                            Intent kk = new Intent(VideoSources.context, Kinokiwi.class);
                            kk.putExtra("live", true);
                            kk.putExtra("u", url);
                            kk.putExtra("t", R_QUERY);
                            VideoSources.context.startActivity(kk);
                            break;
                        case "filmix":
                            Intent intent = new Intent(VideoSources.context, Filmix.class);
                            intent.putExtra("live", true);
                            intent.putExtra("u", url);
                            intent.putExtra("t", R_QUERY);
                            VideoSources.context.startActivity(intent);
                            break;
                        case "hdgo":
                            Intent go_intent = new Intent(VideoSources.context, HDGO.class);
                            go_intent.putExtra("live", true);
                            go_intent.putExtra("u", url);
                            go_intent.putExtra("t", R_QUERY);
                            VideoSources.context.startActivity(go_intent);
                            break;

                        case "moonwalk":
                            // When Launchers.checkMW reports false, a dialog offers to open the
                            // Plugins screen; choosing yes starts it.
                            if (Launchers.checkMW(VideoSources.context)){
                                Launchers.Moonwalk(VideoSources.context, url, R_QUERY);
                            } else {
                                new MaterialDialog.Builder(VideoSources.context)
                                        .title(R.string.profile_plugin_not_exist)
                                        .content(R.string.profile_mw_plguin_not_exist_message)
                                        .positiveText(R.string.profile_yes_btn)
                                        .negativeText(R.string.profile_no_btn)
                                        .onAny(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                if (which == DialogAction.POSITIVE){
                                                    Intent intent = new Intent(VideoSources.context, Plugins.class);
                                                    VideoSources.context.startActivity(intent);
                                                }
                                            }
                                        })
                                .show();
                            }
                            break;
                        case "onlainfilm":
                            Intent intent_onlainfilm = new Intent(VideoSources.context, Onlainfilm.class);
                            intent_onlainfilm.putExtra("live", true);
                            intent_onlainfilm.putExtra("u", url);
                            intent_onlainfilm.putExtra("ru", R_QUERY);
                            VideoSources.context.startActivity(intent_onlainfilm);
                            break;
                        case "avideo":
                            Intent intentAvideo = new Intent(VideoSources.context, AVideo.class);
                            intentAvideo.putExtra("t", R_QUERY);
                            // AVideo receives the Kinopoisk id in "kp" instead of the stored URL,
                            // which is empty.
                            intentAvideo.putExtra("kp", KPID);
                            VideoSources.context.startActivity(intentAvideo);
                            break;
                        case "kinostrana":
                            Intent intent_kinostrana = new Intent(VideoSources.context, Kinostrana.class);
                            intent_kinostrana.putExtra("t", R_QUERY);
                            intent_kinostrana.putExtra("u", url);
                            VideoSources.context.startActivity(intent_kinostrana);
                            break;
                        case "seasonvar":
                            Intent intent_season = new Intent(VideoSources.context, Seasonvar.class);
                            intent_season.putExtra("t", R_QUERY);
                            intent_season.putExtra("u", url);
                            VideoSources.context.startActivity(intent_season);
                            break;
                    }
                    // Reached after any known service case; an unknown service falls through the
                    // switch and still dismisses the dialog.
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                } catch (Exception e){

                }
            }
        });

        // With a Filmix URI, either the Filmix player opens directly or Filmix is listed alongside
        // the other lookups; without one, only the network lookups run.
        if (FILMIX_URI.length()!=0){
            // When this setting is on, no dialog is shown and no lookups start; the Filmix player
            // opens immediately.
            if (Settings.SERVICES_DISABLER.get(context)){
                Intent intent = new Intent(context, Filmix.class);
                intent.putExtra("live", true);
                intent.putExtra("u", FILMIX_URI);
                intent.putExtra("t", R_QUERY);
                context.startActivity(intent);
            } else {
                // The dialog must exist before lookups start, because the click handler dismisses
                // it.
                dialog = new MaterialDialog.Builder(context)
                        .customView(group, false)
                        .show();
                // Filmix goes first so its row appears at once; Kodik then starts the id chain
                // that may run Kinopoisk, Moonwalk, HDGo and AVideo.
                Filmix();
                Kodik();
                Kinokiwi();
                Onlainfilm();
                if (Settings.SERVICES.ZONA.get(context)){
                    Zona();
                }
                if (Settings.SERVICES.KINOSTRANA.get(context)){
                    Kinostrana();
                }
                // Seasonvar runs only for serials and only when its setting is on.
                if (ITEM_TYPE.equals("S")){
                    if (Settings.SERVICES.SEASONVAR.get(context)){
                        Seasonvar();
                    }
                }
            }
        } else {
            dialog = new MaterialDialog.Builder(context)
                    .customView(group, false)
                    .show();
            Kodik();
            Kinokiwi();
            Onlainfilm();
            if (Settings.SERVICES.ZONA.get(context)){
                Zona();
            }
            if (Settings.SERVICES.KINOSTRANA.get(context)){
                Kinostrana();
            }
            if (ITEM_TYPE.equals("S")){
                if (Settings.SERVICES.SEASONVAR.get(context)){
                    Seasonvar();
                }
            }
        }
    }

    /**
     * Rebuilds the list from MOVIES and URLS after every change; it is called on each completion
     * and each added row.
     */
    private static void UpdateListView() {
        String[] rows = new String[MOVIES.size()];
        rows = MOVIES.toArray(rows);
        URL_LIST = new String[URLS.size()];
        URL_LIST=URLS.toArray(URL_LIST);
        // The two arrays are sorted separately, and the click handler relies on position i of each
        // holding the same source.
        Arrays.sort(URL_LIST);
        Arrays.sort(rows);

        // A new adapter built from the sorted display keys replaces the old one on each call.
        com.pellato.filmix.Adapters.VideoSources adapter = new com.pellato.filmix.Adapters.VideoSources(context, rows);
        adapter.notifyDataSetChanged();
        adapter.notifyDataSetInvalidated();
        lst.setAdapter(adapter);
        // An empty STATE means every lookup that added a token has replied, so the spinner is
        // hidden and the title switches to "change source".
        if (STATE.length()==0){
            ((MaterialProgressBar) group.findViewById(R.id.video_search_progress)).setVisibility(View.GONE);
            ((TextView) group.findViewById(R.id.video_search_dialog_title)).setText(R.string.change_source);
        }
    }

    /**
     * Takes the first autocomplete hit as the show page. It is run only for serials.
     */
    private static void Seasonvar(){
        // Adds no STATE token, so its reply may arrive after the spinner has stopped.
        final int searchId = SEARCH_ID;
        Ion.with(context)
                .load("http://seasonvar.ru/autocomplete.php?query="+Uri.encode(R_QUERY))
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        if (e==null){
                            try{
                                String rt = result.getResult();
                                JSONObject j_data = new JSONObject(rt);
                                JSONArray data = j_data.getJSONArray("data");
                                // The first entry of "data" is appended to the site root to form
                                // the page URL; an empty array or missing key throws and is
                                // ignored silently.
                                String url = "http://seasonvar.ru/"+data.getString(0);

                                JSONObject jk = new JSONObject();
                                jk.put("service", "Seasonvar");
                                jk.put("quality", "");
                                jk.put("translator", "");

                                if (!MOVIES.contains(jk.toString())){
                                    MOVIES.add("seasonvar]" + jk.toString());

                                    JSONObject js = new JSONObject();
                                    js.put("service", "seasonvar");
                                    js.put("url", url);
                                    URLS.add("seasonvar]" + js.toString());

                                    UpdateListView();
                                }
                            } catch (Exception f){

                            }
                        }
                    }
                });
    }

    /**
     * Queries Zona's suggest endpoint on the domain from Domain.Zona and adds the first hit whose
     * year and serial flag match the search.
     */
    private static void Zona(){
        Loading();
        STATE += "zona";
        final int searchId = SEARCH_ID;
        // The domain replaces %d and the encoded title replaces %q; with domain D and title "Up",
        // the URL is D followed by "/ajax/suggest/Up".
        String url = ZONA_API.replace("%d", Domain.Zona(context)).replace("%q", Uri.encode(QUERY));
        boolean isSerial = false;//1 - Сериал 0 - фильм

        // Serial is chosen only when ITEM_TYPE is exactly "S"; any other value looks for films.
        if (ITEM_TYPE.equals("S")){
            isSerial = true;
        } else {
            isSerial=false;
        }

        final boolean finalIsSerial = isSerial;
        Ion.with(context)
                .load(url)
                .addHeader("Accept", "application/json, text/javascript, */*; q=0.01")
                .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.5,en;q=0.3")
                .addHeader("X-Requested-With","XMLHttpRequest")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (searchId != SEARCH_ID) return;
                        STATE = STATE.replace("zona", "");
                        UpdateListView();
                        if (e==null){
                            String sub = result.getResult();
                            try{
                                JSONObject sub_json = new JSONObject(sub);
                                JSONArray items = sub_json.getJSONArray("items");
                                if (items.length() > 0 ){
                                    // Items are checked in the array's order; items that fail the
                                    // year or serial test are skipped.
                                    for (int z = 0; items.length() > z; z++){
                                        JSONObject item = items.getJSONObject(z);
                                        boolean is_serial = item.getBoolean("serial");
                                        int year = item.getInt("year");
                                        String name_id= item.getString("name_id");

                                        // Integer.parseInt on a non-numeric YEAR throws, which the
                                        // catch logs as a JSON error.
                                        if (Integer.parseInt(YEAR) == year){
                                            if (is_serial==finalIsSerial){
                                                // Setting z to the length ends the loop after this
                                                // item, so at most one Zona row is added.
                                                z = items.length();


                                                JSONObject o = new JSONObject();
                                                o.put("service", "Zona");
                                                o.put("quality", "");
                                                o.put("translator", "");
                                                if (!MOVIES.contains(o.toString())){
                                                    MOVIES.add("zona]" + o.toString());

                                                    JSONObject u = new JSONObject();
                                                    u.put("service", "zona");
                                                    u.put("url", name_id);
                                                    // The serial flag is stored with the URL so the
                                                    // click handler can pass it as the "type" extra.
                                                    u.put("type", item.getBoolean("serial"));
                                                    URLS.add("zona]" + u.toString());
                                                    UpdateListView();
                                                }

                                            }
                                        }
                                    }
                                } else {
                                    Log.e("zona_search", "not_founded, empty_array");
                                }
                            } catch (Exception t){
                                Log.e("zona_search", "json_error, " + t.getMessage());
                            }

                        } else {
                            Log.e("zona_search", "net_err: " + e.getMessage());
                        }
                    }
                });
    }
}
