/*
 * Shows the detail page for one film: it downloads the page whose URL arrives in the launching
 * intent and scrapes its HTML into the views. It then asks an outside lookup service which
 * playback sources know the title. onCreate calls Get, which loads the page, and Parse fills the
 * screen and fires GetYoho part way through. ParseYoho fills the SERVICES list that
 * on_play_checked later offers or dispatches on. All scraped values live in static fields shared
 * by the parsers, the click handlers and the playback requests, so a handler only sees data once
 * the matching Parse step has run. One progress dialog, created in Get, is reused by every network
 * action.
 */
package net.pellato.Views;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fedorvlasov.lazylist.MemoryCache;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.squareup.picasso.Picasso;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.pellato.Helpers.DateTime;
import net.pellato.Helpers.Domain;
import net.pellato.Services.Kinosha;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.AnyHelper;
import ru.talrolor.kino.hd.Helpers.Cast;
import ru.talrolor.kino.hd.Helpers.CommentsHelper;
import ru.talrolor.kino.hd.Helpers.Launchers;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.Helpers.Sql;
import ru.talrolor.kino.hd.Helpers.TrailerHelper;
import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.Services.Filmix;
import ru.talrolor.kino.hd.Services.HDGO;
import ru.talrolor.kino.hd.Services.UAKino;
import ru.talrolor.kino.hd.Services.VideoFrame;
import ru.talrolor.kino.hd.Services.Zona;
import ru.veldetra.lib.torrents.Helpers.Types;

/**
 * Every scraped value is a static field, so all instances of this activity share them. onCreate
 * resets the lists and the Moonwalk and Kinopoisk ids each time a profile opens.
 */
public class new_profile extends AppCompatActivity {
    private static String GENRES; private static String DESC; private static Map<String,String> ACTORS_LIST;
    private static int PLAY_ACTION; private static String FilmYear; private static String FilmName;
    private static String YOHO_NAME,dle_group,Session="",FilmID,KPID,HDGO_URI,MOONWALK_URI,POSTER;
    private static Map<String,String> DIRECTORS_LIST; private static ArrayList<String> IMAGES_ARRAY,SERVICES;
    private static boolean isSerial; private static String BASE_URL,R_FilmName;
    MaterialDialog prog; ImageButton _fav_btn,_eye_btn,_check_btn;
    @Override protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the layout
        // inflates with it. If the saved theme name contains neither "White" nor "Dark", the
        // manifest theme stays.
        if(Settings.Theme.GetTheme(this).contains("White")){setTheme(R.style.AppTheme);}
        else if(Settings.Theme.GetTheme(this).contains("Dark")){setTheme(R.style.AppDarkTheme_actionBar);}
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.new_profile_information_title));
        // These fields are refilled on every launch so values from a previously shown film do not
        // linger in the lists or the source ids.
        IMAGES_ARRAY=new ArrayList<>();
        DIRECTORS_LIST=new HashMap<>();
        ACTORS_LIST=new HashMap<>();
        SERVICES=new ArrayList<>();
        MOONWALK_URI=""; KPID="";
        _fav_btn=(ImageButton)findViewById(R.id.new_fav_button);
        _eye_btn=(ImageButton)findViewById(R.id.new_eye_btn);
        _check_btn=(ImageButton)findViewById(R.id.new_check_btn);
        // The launching intent must carry the page URL under the "u" extra. It is saved as the
        // last viewed item and is also the key the favourites and history rows store.
        BASE_URL=getIntent().getExtras().getString("u");
        Sql.Profile.LastItem.set(BASE_URL);
        // Get shows the progress dialog that Play, the trailer handler and the source lookup later
        // show again or dismiss, so it must run before any of them.
        Get(); }
    @Override public boolean onCreateOptionsMenu(Menu menu){getMenuInflater().inflate(R.menu.new_profile, menu);return true;}

    /**
     * One client per activity instance, used only for the POST in GetYoho.
     */
    private OkHttpClient client = new OkHttpClient();


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cast_to_tv:{
                // An empty list from Cast.Get means no casting app is installed, and only an
                // explanation dialog is shown.
                if(Cast.Get(this).size()<1){
                    new MaterialDialog.Builder(this) .content(R.string.cast_to_tv_not_found_message_text) .positiveText(R.string.ok_button) .title(R.string.cast_app_not_found).show();}
                else {
                    // When Cast.Has reports a stored player, source selection starts at once.
                    // Otherwise the user picks a player first, and it is saved as
                    // DEFAULT_CAST_PLAYER before playback action 1 is set.
                    if(Cast.Has(this)) {
                        Settings.DEFAULT_PLAY_ACTION.set(this,1);
                        on_play_checked(); }
                    else{
                        new MaterialDialog.Builder(this) .items(Cast.Get(this)) .title(R.string.choose_cast_player) .itemsCallback(new MaterialDialog.ListCallback() { @Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            Settings.DEFAULT_CAST_PLAYER.set(new_profile.this,text.toString());
                            Settings.DEFAULT_PLAY_ACTION.set(new_profile.this,1);
                            on_play_checked(); }
                        }).show();}
                    // The history row is written as soon as casting apps exist, even while the
                    // player picker is still open or is dismissed without a choice.
                    Sql.Profile.History.set(FilmID,BASE_URL,POSTER,GENRES,DESC,FilmName,"0","0","Kinosha");
                    _check_btn.setImageResource(R.drawable.check_all); }
                break; }
            case R.id.menu_comments:{Intent i=new Intent(this,new_comments.class); i.putExtra("uri",BASE_URL);startActivity(i); break;}}
        return super.onOptionsItemSelected(item); }


    @Override public void onStart() {
        super.onStart(); }
    @Override public boolean onSupportNavigateUp(){finish();return true;}
    /**
     * The progress dialog stays open after the page loads. It is closed later by ParseYoho or by
     * the GetYoho failure paths, so the user waits for both requests. On a page load error it is
     * dismissed here with a toast.
     */
    private void Get(){ prog=new MaterialDialog.Builder(this).content(R.string.downloading).progress(true,0).progressIndeterminateStyle(true).show();
        MemoryCache.loadAds(this); Ion.with(this).load(BASE_URL).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override public void onCompleted(Exception e, Response<String> result) { if(e==null){ Parse(result.getResult()); }
                else{ prog.dismiss(); Toast.makeText(new_profile.this,R.string.new_load_error,Toast.LENGTH_SHORT).show(); } } }); }
    /**
     * Every section below sits in its own try block, so a missing marker or end tag loses only
     * that field. The test x>0 treats a marker that is absent (index -1) as missing. The title
     * section collapses runs of whitespace into one space. It keeps the raw text in FilmName and
     * the AnyHelper.ZonaHelper.RightFilmName result in R_FilmName and YOHO_NAME. Date, original
     * name, quality and sound use the same cut-between-marker-and-end-tag pattern. Quality and
     * sound hide their panels when their markers are missing.
     */
    private void Parse(String result){int x;
        //TITLE
        try{x=result.indexOf("<h1 class=\"title\">");CommentsHelper.Comments(this,x);if(x>0){String tmp=result.substring(x+18);tmp=tmp.substring(0,tmp.indexOf("</h1>"));tmp=tmp.replace("\n","");tmp=tmp.replaceAll("[\\s]{2,}"," ");tmp=tmp.trim();TextView _tmp=(TextView)findViewById(R.id.new_Title);R_FilmName= AnyHelper.ZonaHelper.RightFilmName(tmp);_tmp.setText(R_FilmName);YOHO_NAME=R_FilmName;FilmName=tmp;}
        }catch (Exception ignored){}
        //DATE
        try{x=result.indexOf("ya:ovs:upload_date\" content=\"");if(x>0){String tmp=result.substring(x+29);tmp=tmp.substring(0,tmp.indexOf("\">"));tmp=tmp.replace("\n","");tmp=tmp.replaceAll("[\\s]{2,}"," ");tmp=DateTime.ISO8601(tmp);TextView _tmp=(TextView)findViewById(R.id.new_Date);_tmp.setText(tmp);}
        }catch (Exception ignored){}
        //ORIGINAL NAME
        try{x=result.indexOf("<meta property=\"ya:ovs:original_name\" content=\"");if(x>0){String tmp=result.substring(x+47);tmp=tmp.substring(0,tmp.indexOf("\""));TextView _tmp=(TextView)findViewById(R.id.new_Original);_tmp.setText(tmp.trim());}
        }catch(Exception ignored){}
        //QUALITY
        try{x=result.indexOf("<span class=\"quality\">");if(x>0){String tmp=result.substring(x+22);tmp=tmp.substring(0,tmp.indexOf("</span>"));tmp=tmp.replace("\n","");tmp=tmp.replaceAll("[\\s]{2,}"," ");tmp=tmp.trim();TextView _tmp=(TextView)findViewById(R.id.new_Quality);_tmp.setText(tmp);}else{LinearLayout _tmp=(LinearLayout)findViewById(R.id.new_quality_panel);_tmp.setVisibility(View.GONE);}
        }catch (Exception ignored){}
        //SOUND
        try{x=result.indexOf("<span class=\"voice\">");if(x>0){String tmp=result.substring(x+20);tmp=tmp.substring(0,tmp.indexOf("</span>"));tmp=tmp.replace("\n","");tmp=tmp.replaceAll("[\\s]{2,}"," ");tmp=tmp.trim();TextView _tmp=(TextView)findViewById(R.id.new_Sound);_tmp.setText(tmp);}else{LinearLayout _tmp=(LinearLayout)findViewById(R.id.new_sound_panel);_tmp.setVisibility(View.GONE);}
        }catch (Exception ignored){}
        //GENRES
        try{
            // result2 is a working copy that shrinks after each genre link, so the loop ends once
            // no catlink marker remains.
            String result2=result; String genres="";
            while(result2.contains("class=\"catlink\" data-id")){
                String tmp=result2.substring(result2.indexOf("class=\"catlink\" data-id"));
                // The genre name is the link text between "nofollow\">" and the next "</a>".
                tmp=tmp.substring(tmp.indexOf("nofollow\">")+10);
                int x2=tmp.indexOf("</a>");
                // The remainder starts at "</a>", past the consumed link, so the next iteration
                // finds the following link rather than the same one. If "</a>" is missing, x2 is
                // -1, substring throws, and no genres are shown or stored.
                result2 = tmp.substring(x2);
                tmp = tmp.substring(0, x2);
                if(genres.length()!=0){ genres=genres+", "+tmp; }
                else{genres=tmp;} }
            // GENRES is stored for the favourites, next list and history rows that on_fav, on_eye,
            // on_check and play write.
            GENRES=genres;
            TextView _tmp=(TextView)findViewById(R.id.new_Genres);
            _tmp.setText(genres);
        }catch (Exception ignored){}
        //YEAR
        try{ x=result.indexOf("<li><b>Год:</b> <span>");
            // When the year is missing its panel is hidden, and FilmYear and YOHO_NAME keep their
            // earlier values.
            if(x>0){
                String tmp=result.substring(x+22);
                tmp=tmp.substring(0,tmp.indexOf("</span>"));
                tmp=tmp.replace("\n","");
                tmp=tmp.replaceAll("[\\s]{2,}"," ");
                tmp=tmp.trim();
                TextView _tmp=(TextView)findViewById(R.id.new_Year);
                _tmp.setText(tmp);
                FilmYear=tmp;
                // No space is added, so a title "Heat" with year 1995 becomes "Heat(1995)" for the
                // source lookup.
                YOHO_NAME=YOHO_NAME+"("+tmp+")";
            }
            else{LinearLayout ll=(LinearLayout)findViewById(R.id.new_year_panel); ll.setVisibility(View.GONE); }
        }catch (Exception ignored){}
        // The lookup is started here, once the title and year are known. It runs in the background
        // while the rest of the page is parsed, and its reply lands on the UI thread.
        GetYoho(YOHO_NAME);
        //COUNTRY
        String result2=result;
        // Countries use the same shrinking-copy loop as genres: each name is the text between
        // "\">" after a country marker and the next "</span>".
        try{
            String countries="";
            while(result2.contains("class=\"country\" data-id=")){
                String tmp=result2.substring(result2.indexOf("class=\"country\" data-id="));
                tmp=tmp.substring(tmp.indexOf("\">")+2);
                int x2=tmp.indexOf("</span>");
                result2=tmp.substring(x2);
                tmp=tmp.substring(0,x2);
                if(countries.length()!=0){
                    countries=countries+", "+tmp;}
                else{
                    countries=tmp;}}
            TextView _tmp=(TextView)findViewById(R.id.new_Country);
            _tmp.setText(countries);
            // An empty result, when no country markers exist, hides the whole country panel
            // instead of showing an empty row.
            if(countries.length()==0){
                LinearLayout _lay=(LinearLayout)findViewById(R.id.new_country_panel);
                _lay.setVisibility(View.GONE);}
        }catch (Exception ignored){}
        //DURATION
        try{x=result.indexOf("og:duration\" content=\"");
            if(x>0){
                String tmp=result.substring(x+22);
                tmp=tmp.substring(0,tmp.indexOf("\">"));
                tmp=tmp.replace("\n","");
                tmp=tmp.replaceAll("[\\s]{2,}"," ");
                tmp=tmp.trim();
                // The og:duration content is handed to DateTime.Seconds for formatting before
                // display.
                tmp=DateTime.Seconds(tmp);
                TextView _tmp=(TextView)findViewById(R.id.new_Duration); _tmp.setText(tmp);
            }
            else{
                LinearLayout _tmp=(LinearLayout)findViewById(R.id.new_duration_panel);
                _tmp.setVisibility(View.GONE);
            }
        }catch (Exception ignored){}
        //RATING
        try{
            // The rating is the percentage width of the current-rating element, read after a fixed
            // 40-character skip from the marker up to the "%" sign.
            result2=result.substring(result.indexOf("<li class=\"current-rating\" style=\"width:")+40);
            // The width in percent maps onto five stars: for example width:80% gives 80*5 = 400,
            // then 400/100f = 4.0 stars. Integer.parseInt throws on a fraction such as "80.5",
            // which leaves the bar unset.
            float rat=Integer.parseInt(result2.substring(0,result2.indexOf("%")))*5/100f;
            RatingBar _rating=(RatingBar)findViewById(R.id.new_ratingBar);
            _rating.setRating(rat);
        }catch (Exception ignored){}
        //Poster
        try{
            // The image list is rebuilt so the poster is always index 0 and screenshots follow
            // from index 1. on_image_click relies on that order.
            IMAGES_ARRAY=new ArrayList<>();
            result2=result.substring(result.indexOf("<div class=\"side-poster\">"));
            result2=result2.substring(result2.indexOf("<img src=\"")+10);
            String tmp=result2.substring(0,result2.indexOf("\""));
            // The viewer gets the URL with the "200x300/" size folder removed, while POSTER keeps
            // the sized URL for the saved rows and the ImageView.
            IMAGES_ARRAY.add(tmp.replace("200x300/",""));
            POSTER=tmp;
            ImageView _tmp=(ImageView)findViewById(R.id.new_Poster);
            Picasso.with(this).load(tmp).error(R.drawable.null_poster).into(_tmp);
        }catch (Exception ignored){}
        //KINOPOISK RATING
        try{ x=result.indexOf("<div class=\"name\">Кинопоиск:");
            // The Kinopoisk and IMDb scores are cut from a fixed offset after their label markers
            // up to the next "</span>", and they are trimmed for display.
            if(x>0){
                String tmp=result.substring(x+35);
                tmp=tmp.substring(0,tmp.indexOf("</span>"));
                TextView _tmp=(TextView)findViewById(R.id.new_kp_rating);
                _tmp.setText(tmp.trim()); }
        }catch (Exception ignored){}
        //IMDB
        try{x=result.indexOf("<div class=\"name\">IMDb:");
            if(x>0){
                String tmp=result.substring(x+30);
                tmp=tmp.substring(0,tmp.indexOf("</span>"));
                TextView _tmp=(TextView)findViewById(R.id.new_imdb_rating);
                _tmp.setText(tmp.trim()); }
        }catch (Exception ignored){}
        //DESC
        try{
            x=result.indexOf("<div class=\"film-disciption ns\">");
            if(x>0){
                String tmp=result.substring(x+32);
                tmp=tmp.substring(0,tmp.indexOf("</div>"));
                tmp=tmp.replace("<br />","\n");
                TextView _desc=(TextView)findViewById(R.id.new_Description);
                // DESC is a short form for the saved rows: text longer than 100 characters keeps
                // its first 97 and gets " ..." appended. A 150-character description is stored as
                // 101 characters, while the full text is shown on screen.
                if(tmp.length()>100){DESC=tmp.substring(0,97)+" ...";}else{DESC=tmp;}
                _desc.setText(tmp.trim());
            }
            else{
                LinearLayout _desc=(LinearLayout)findViewById(R.id.new_description_panel);
                _desc.setVisibility(View.GONE);
            }
        }catch (Exception ignored){}
        //Screenshots
        int a=-1;
        // The screenshot block is bounded by the first "</div>" after its marker, so only images
        // inside that block are read. Counter a starts at -1 so the first image gets slot 0.
        try {
            x=result.indexOf("<div class=\"screens\">");
            if(x>0){
                String tmp=result.substring(x);
                String _screen=tmp.substring(0,tmp.indexOf("</div>"));
                // Each pass takes the src value of the next img tag and keeps only the text after
                // its closing quote, so the loop ends when no "<img src=" remains.
                while(_screen.contains("<img src=")){
                    a++;
                    tmp=_screen.substring(_screen.indexOf("<img src=\"")+10);
                    x=tmp.indexOf("\"");
                    _screen=tmp.substring(x);
                    tmp=tmp.substring(0,x);
                    // A thumbnail such as ".../thumbs/a.jpg" is shown as ".../250x152/a.jpg", and
                    // the full-size viewer gets ".../a.jpg" with the size folder removed.
                    tmp=tmp.replace("thumbs","250x152");
                    IMAGES_ARRAY.add(tmp.replace("250x152/",""));
                    // Only the first three screenshots get an ImageView. Any further ones are
                    // still added to IMAGES_ARRAY for the viewer.
                    switch (a){
                        case 0:{ImageView _i1=(ImageView)findViewById(R.id.new_screen1);
                            Picasso.with(this).load(tmp).error(R.drawable.null_poster).into(_i1);
                            break;}
                        case 1:{ImageView _i2=(ImageView)findViewById(R.id.new_screen2);
                            Picasso.with(this).load(tmp).error(R.drawable.null_poster).into(_i2);
                            break;}
                        case 2:{ImageView _i3=(ImageView)findViewById(R.id.new_screen3);
                            Picasso.with(this).load(tmp).error(R.drawable.null_poster).into(_i3);
                            break;}
                        default:{ break; } }}}
            else{
                HorizontalScrollView hsv=(HorizontalScrollView)findViewById(R.id.new_screens_panel);
                hsv.setVisibility(View.GONE); }
        }catch (Exception ignored){
            HorizontalScrollView hsv=(HorizontalScrollView)findViewById(R.id.new_screens_panel);
            hsv.setVisibility(View.GONE); }
        //DIRECTORS
        try {
            // The director list item is cut at its first "</li>". Inside it, each person is a
            // data-persone-id attribute followed by a link text.
            x = result.indexOf("<li><b>Режиссёр:</b>");
            if (x > 0) {
                String tmp = result.substring(x);
                tmp = tmp.substring(0, tmp.indexOf("</li>"));
                DIRECTORS_LIST = new HashMap<>();
                String id;
                String name;
                String directors = "";
                while (tmp.contains("data-persone-id=\"")) {
                    result2 = tmp.substring(tmp.indexOf("data-persone-id=\"") + 17);
                    int k = result2.indexOf("\"");
                    result2 = result2.substring(k);
                    // The id is the text between the attribute's opening quote and its closing
                    // quote, which lies k characters later.
                    id = tmp.substring(tmp.indexOf("data-persone-id=\"") + 17, tmp.indexOf("data-persone-id=\"") + 17 + k);
                    result2 = result2.substring(result2.indexOf("\">") + 2);
                    k = result2.indexOf("<");
                    // tmp is replaced by what follows the name, so the loop condition moves on to
                    // the next person and stops after the last one.
                    tmp = result2.substring(k);
                    name = result2.substring(0, k);
                    // The map is keyed by person id, so a repeated id keeps only its last name,
                    // while the displayed text still lists the name every time it occurs.
                    DIRECTORS_LIST.put(id, name);
                    directors = (directors.length() == 0) ? name : directors + ", " + name; }
                TextView _direc = (TextView) findViewById(R.id.new_Director);
                _direc.setText(directors); }
            else{ LinearLayout _dir=(LinearLayout)findViewById(R.id.new_director_panel); _dir.setVisibility(View.GONE); }
        }catch (Exception ignored){}
        //ACTORS
        try {
            // Actors are parsed exactly like directors, into ACTORS_LIST and the actors line. The
            // panel is hidden when the list item is absent.
            x = result.indexOf("<li><b>В ролях:</b>");
            if (x > 0) {
                String tmp = result.substring(x);
                tmp = tmp.substring(0, tmp.indexOf("</li>"));
                ACTORS_LIST = new HashMap<>();
                String id;
                String name;
                String actors = "";
                while (tmp.contains("data-persone-id=\"")) {
                    result2 = tmp.substring(tmp.indexOf("data-persone-id=\"") + 17);
                    int k = result2.indexOf("\"");
                    result2 = result2.substring(k);
                    id = tmp.substring(tmp.indexOf("data-persone-id=\"") + 17, tmp.indexOf("data-persone-id=\"") + 17 + k);
                    result2 = result2.substring(result2.indexOf("\">") + 2);
                    k = result2.indexOf("<");
                    tmp = result2.substring(k);
                    name = result2.substring(0, k);
                    ACTORS_LIST.put(id, name);
                    actors =(actors.length() == 0) ? name : actors + ", " + name; }
                TextView _actors = (TextView) findViewById(R.id.new_Actors);
                _actors.setText(actors); }
            else{LinearLayout _act=(LinearLayout)findViewById(R.id.new_actors_panel);_act.setVisibility(View.GONE);}
        }catch (Exception ignored){}
        //SESSION
        try{
            // The session value is the text between the first pair of single quotes after
            // "session_id". Play and the trailer request send it, and it stays empty when the
            // marker is missing.
            x=result.indexOf("session_id");
            if(x>0){
                result2=result.substring(x);
                result2=result2.substring(result2.indexOf("'")+1);
                result2=result2.substring(0,result2.indexOf("'"));
                Session=result2.trim();
            }else{Log.e("ss","not");} }
        catch (Exception e){Log.e("see",e.getMessage());}
        //Film ID
        try{
            // FilmID is the data-key attribute after the kinoproplayer marker. It keys every
            // favourites, next list, history and playback call, so the icon state is restored here
            // once it is known.
            x=result.indexOf("class=\"kinoproplayer\"");
            if(x>0){
                result2=result.substring(x);
                result2=result2.substring(result2.indexOf("data-key=\"")+10);
                result2=result2.substring(0,result2.indexOf("\""));
                FilmID=result2.trim();
                if(Sql.Profile.Favourites.exists(FilmID)){_fav_btn.setImageResource(R.drawable.a_heart);}
                if(Sql.Profile.NextList.exists(FilmID)){_eye_btn.setImageResource(R.drawable.eye_light);} }
        }catch (Exception ignored){}
        //Group
        try{
            // dle_group is the text between "= " and the next ";" of that script variable.
            x=result.indexOf("var dle_group");
            if(x>0){
                result2=result.substring(x);
                result2=result2.substring(result2.indexOf("= ")+2);
                result2=result2.substring(0,result2.indexOf(";"));
                dle_group=result2.trim(); } }
        catch (Exception ignored){}
        }
    /**
     * A reply with a "pl" key marks a serial, which is handed to the Kinosha screen by id and
     * title. Otherwise sources.mp4 holds one or two file URLs.
     */
    private void ParsePlay(String result){
        try{
            JSONObject json=new JSONObject(result);
            if(json.has("pl")){
                isSerial=true;
                Intent i = new Intent(this, Kinosha.class);
                i.putExtra("id",FilmID);
                i.putExtra("title",R_FilmName);
                startActivity(i);
            }
            else{
                isSerial=false;
                json=json.getJSONObject("sources");
                String vid=json.getString("mp4");
                if(vid.contains("mp4,http:")){
                    int q=vid.indexOf(",http:");
                    String high_quality=vid.substring(q).substring(1);
                    String qt=vid.substring(0,q);
                    // Quality setting "0" asks each time, "1" plays the default quality and "2"
                    // plays the high one.
                    if(Settings.Quality.GetQuality(this).equals("0")){
                        CharSequence items[] =new CharSequence[]{getBaseContext().getResources().getString(R.string.qualty_default),getBaseContext().getResources().getString(R.string.high_quality)};
                        new MaterialDialog.Builder(this).title(R.string.mw_choose_quality).items(items).itemsCallback(new MaterialDialog.ListCallback() {
                            @Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                // Exactly one of r1 and r2 is non-empty for item 0 or 1, so res is
                                // the chosen URL.
                                String r1=(which==0)?qt:""; String r2=(which==1)?high_quality:"";String res=r1+r2;
                                dialog.dismiss();
                                VideoLauncher.Launch(new_profile.this, res, R_FilmName, null, FilmID, null); }
                        }).show(); }
                    else if(Settings.Quality.GetQuality(this).equals("1")){
                        VideoLauncher.Launch(this,qt,R_FilmName,null,FilmID,null);
                    }else if(Settings.Quality.GetQuality(this).equals("2")){
                        VideoLauncher.Launch(this,high_quality,R_FilmName,null,FilmID,null);
                    } }
                else{ if(vid.endsWith(",")){vid=vid.substring(0,vid.length()-1);} VideoLauncher.Launch(this,vid,R_FilmName,null,FilmID,null); } }
            // The dialog is dismissed once the launch or the serial hand-off has started. Any JSON
            // or key error instead closes it and shows the launch-error toast.
            prog.dismiss(); }
        catch (Exception e){ prog.dismiss(); Toast.makeText(this,R.string.error_while_launching_video_file,Toast.LENGTH_SHORT).show(); } }
    private void ParseTrailer(String result){
        // The trailer reply must hold a "file" URL. A missing key or bad JSON closes the dialog
        // and reports that no trailer was found.
        try{JSONObject js=new JSONObject(result); String play_file=js.getString("file");TrailerHelper.Launch(this,play_file,R_FilmName);prog.dismiss();}catch (Exception e){prog.dismiss();Toast.makeText(this,R.string.trailer_not_founded,Toast.LENGTH_SHORT).show();} }
    /**
     * The reply must hold "moonwalk", "hdgo" and "iframe" keys. Values of length 0 or 1 count as
     * absent. Filmix and Kinosha are always offered, and the order of adds is the order shown in
     * the source picker.
     */
    private void ParseYoho(String result){
        try{
            JSONObject js=new JSONObject(result);
            String moonwalk_uri=js.getString("moonwalk");
            String hdgo_uri=js.getString("hdgo");
            String zona_uri=js.getString("iframe");
            SERVICES.add("Filmix");
            if(hdgo_uri.length()>1){
                SERVICES.add("HDGO");
                HDGO_URI=hdgo_uri; }
            SERVICES.add("Kinosha");
            if(moonwalk_uri.length()>1){
                SERVICES.add("Moonwalk");
                MOONWALK_URI=moonwalk_uri; }
            if(zona_uri.length()>1){
                // The Kinopoisk id is the path segment after "kp/" up to the next "/", for example
                // ".../kp/326/..." gives "326". VideoFrame and Zona are offered only when it is
                // non-empty.
                String x=zona_uri.substring(zona_uri.indexOf("kp/")+3);
                KPID=x.substring(0,x.indexOf("/"));
                if(KPID.length()>0){ SERVICES.add("VideoFrame"); SERVICES.add("Yadoma"); SERVICES.add("Zona"); prog.dismiss(); }
                else{ SERVICES.add("Yadoma"); prog.dismiss(); } }
            else{ SERVICES.add("Yadoma"); prog.dismiss(); } }
        catch (Exception e){ Log.e("ex",e.getMessage());
            prog.dismiss();
            // The fallback adds the three default sources only if nothing was added before the
            // error. Otherwise the entries added so far stay as the list.
            if(SERVICES.size()<1){ SERVICES.add("Filmix"); SERVICES.add("Kinosha");SERVICES.add("Yadoma"); } } }
    /**
     * The movie file is requested by FilmID and the scraped Session, and the JSON reply goes to
     * ParsePlay. The dialog reopened here is closed there or on error.
     */
    private void Play(){ prog.show();
    Ion.with(this).load("POST","http://api.kinosha.net/getplay").addQuery("key[id]",FilmID).addQuery("pl_type","movie")
        .addQuery("session",Session).addQuery("is_mobile","0").addQuery("dle_group","5").asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
        @Override public void onCompleted(Exception e, Response<String> result) { if (e == null) { ParsePlay(result.getResult()); }
            else{prog.dismiss();Toast.makeText(new_profile.this,R.string.mw_file_is_not_found,Toast.LENGTH_SHORT).show();} } }); }
    /**
     * The form posts the title, with the year when one was found, and asks for the moonwalk, hdgo
     * and iframe players. Its JSON reply is parsed by ParseYoho.
     */
    public void GetYoho(String s_title){
        RequestBody requestBody = new FormBody.Builder().add("title",s_title).add("player","moonwalk,hdgo,iframe").build();
        Request request = new Request.Builder()
            .url("http://4h0y.yohoho.cc/")
            .addHeader("Host","4h0y.yohoho.cc").addHeader("Origin","http://yohoho.cc").addHeader("X-Compress","null").addHeader("Content-Type","application/x-www-form-urlencoded")
            .addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:53.0) Gecko/20100101 Firefox/53.0").addHeader("Accept","*/*")
            .addHeader("Accept-Language","ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2").addHeader("Referer","http://yohoho.cc/")
            .method("POST", RequestBody.create(null, new byte[0])).post(requestBody).build();
        // OkHttp runs these callbacks on a background thread, so each one moves to the UI thread
        // before touching SERVICES or the dialog. A network failure falls back to Filmix, Kinosha
        // and Yadoma.
        client.newCall(request).enqueue(new okhttp3.Callback() { @Override public void onFailure(Call call, IOException e) {new_profile.this.runOnUiThread(new Runnable() { @Override public void run() { SERVICES.add("Filmix"); SERVICES.add("Kinosha"); SERVICES.add("Yadoma"); prog.dismiss(); } }); }
            // The body is read inside the UI runnable. A non-successful status closes the body
            // unread and uses the same three fallback sources.
            @Override public void onResponse(Call call, final okhttp3.Response response) throws IOException { if (response.isSuccessful()){new_profile.this.runOnUiThread(new Runnable() { @Override public void run() {
                try{ParseYoho(response.body().string());}catch (Exception e){SERVICES.add("Filmix"); SERVICES.add("Kinosha"); SERVICES.add("Yadoma"); prog.dismiss(); } } }); }else{ response.body().close(); new_profile.this.runOnUiThread(new Runnable() { @Override public void run() { SERVICES.add("Filmix"); SERVICES.add("Kinosha"); SERVICES.add("Yadoma"); prog.dismiss(); } }); } } }); }
    /**
     * Download uses the same source selection as play, with playback action 2 recorded first.
     */
    public void ShowDownload(View v){ Settings.DEFAULT_PLAY_ACTION.set(this,2); on_play_checked(); }
    /**
     * isSerial is only set by ParsePlay, so before any play attempt the torrent search uses the
     * movie type.
     */
    public void torrent_finder(View v){ String type=(isSerial)?Types.SERIAL:Types.MOVIE; Launchers.Torrent(this,R_FilmName,type); }
    /**
     * Each image view's tag holds its index in IMAGES_ARRAY: 0 for the poster, 1 onward for
     * screenshots.
     */
    public void on_image_click(View v){ int pos=Integer.parseInt(v.getTag().toString()); new ImageViewer.Builder<>(this,IMAGES_ARRAY) .setStartPosition(pos) .show(); }
    public void refresh_profile(View v){}
    /**
     * on_fav, on_eye and on_check each toggle a row keyed by FilmID and switch the button icon to
     * match. Adding stores the scraped URL, poster, genres, short description and name.
     */
    public void on_fav(View v){ if(Sql.Profile.Favourites.exists(FilmID)){Sql.Profile.Favourites.remove(FilmID);_fav_btn.setImageResource(R.drawable.a_heart_outline);}else{Sql.Profile.Favourites.set(FilmID,BASE_URL,POSTER,GENRES,DESC,FilmName);_fav_btn.setImageResource(R.drawable.a_heart);} }
    public void on_eye(View v){ if(Sql.Profile.NextList.exists(FilmID)){Sql.Profile.NextList.remove(FilmID);_eye_btn.setImageResource(R.drawable.eye_outline);}else{Sql.Profile.NextList.set(FilmID,BASE_URL,POSTER,GENRES,DESC,FilmName);_eye_btn.setImageResource(R.drawable.eye_light);} }
    public void on_check(View v){ if(Sql.Profile.History.exists(FilmID)){Sql.Profile.History.remove(FilmID);_check_btn.setImageResource(R.drawable.a_check);}else{Sql.Profile.History.set(FilmID,BASE_URL,POSTER,GENRES,DESC,FilmName,"0","0","Kinosha");_check_btn.setImageResource(R.drawable.check_all);} }
    /**
     * Action 0 is recorded before source selection, and the film is marked watched in history with
     * its check icon updated.
     */
    public void on_play_click(View v){Settings.DEFAULT_PLAY_ACTION.set(this,0);
        on_play_checked();
        Sql.Profile.History.set(FilmID,BASE_URL,POSTER,GENRES,DESC,FilmName,"0","0","Kinosha");
        _check_btn.setImageResource(R.drawable.check_all); }
    /**
     * The names come from the map's values, so they appear in HashMap order, not page order.
     */
    public void on_directors_view_clicked(View v){ new MaterialDialog.Builder(this) .title(R.string.search_with_directors) .items(DIRECTORS_LIST.values()) .itemsCallback(new MaterialDialog.ListCallback() { @Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) { } }).show(); }
    public void on_actors_view_clicked(View v){ new MaterialDialog.Builder(this) .title(R.string.search_films_with_actors) .items(ACTORS_LIST.values()) .itemsCallback(new MaterialDialog.ListCallback() { @Override public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) { } }).show(); }
    public void on_trailer_click(View v){ prog.show();Settings.DEFAULT_PLAY_ACTION.set(this,0);
        Ion.with(this).load("POST","http://api."+Uri.parse(Domain.Get()).getHost()+"/getplay").addQuery("key[id]",FilmID).addQuery("pl_type","trayler")
        .addQuery("session",Session).addQuery("is_mobile","0").addQuery("dle_group","5").asString().withResponse().setCallback(new FutureCallback<Response<String>>()
        { @Override public void onCompleted(Exception e, Response<String> result) { if (e == null) { ParseTrailer(result.getResult()); }
        else{prog.dismiss();Toast.makeText(new_profile.this,R.string.trailer_not_founded,Toast.LENGTH_SHORT).show();} } }); }
    /**
     * The stored default source chooses the path. These setting values are matched literally and
     * some differ from the SERVICES entries, for example "HDGo" here against "HDGO" in the picker.
     */
    public void on_play_checked(){ switch (Settings.VIDEO_SOURCES_DEFAULT.get(this)){
        // This setting value shows the SERVICES list built by the source lookup, and the picked
        // entry is dispatched by its exact text.
        case "Всегда спрашивать":{
            new MaterialDialog.Builder(this).title(R.string.change_source).items(SERVICES).itemsCallback(new MaterialDialog.ListCallback() {
                @Override public void onSelection(MaterialDialog dialog, View view, int i, CharSequence charSequence) {
                    switch (charSequence.toString()){
                        case "Filmix":{ Intent i_filmix=new Intent(new_profile.this,Filmix.class); i_filmix.putExtra("y",FilmYear); i_filmix.putExtra("t",R_FilmName); startActivity(i_filmix); break; }
                        // Moonwalk needs both a URI from the lookup and the separate player that
                        // Launchers.checkMW tests for. Without the player the user is offered its
                        // store page.
                        case "Moonwalk":{ if(MOONWALK_URI.length()>0){ if(Launchers.checkMW(new_profile.this)){ Launchers.Moonwalk(new_profile.this,MOONWALK_URI,R_FilmName); }
                            else{ new MaterialDialog.Builder(new_profile.this).title(R.string.profile_plugin_not_exist).content(R.string.profile_mw_plguin_not_exist_message).positiveText(R.string.profile_yes_btn)
                                .negativeText(R.string.profile_no_btn).onAny(new MaterialDialog.SingleButtonCallback() { @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    if(which == DialogAction.POSITIVE){
                                        // The market: link needs an app that handles it.
                                        // ActivityNotFoundException falls back to the web store
                                        // page.
                                        try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));}catch (ActivityNotFoundException ane){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));}}} }).show();}}
                        else{ Toast.makeText(new_profile.this,R.string.mw_profile_not_found,Toast.LENGTH_SHORT).show(); } break; }
                        case "HDGO":{ Intent i_hdgo=new Intent(new_profile.this,HDGO.class); i_hdgo.putExtra("t",R_FilmName); i_hdgo.putExtra("hdgo",HDGO_URI); startActivity(i_hdgo); break; }
                        case "Yadoma":{ Intent i_uakino=new Intent(new_profile.this,UAKino.class); i_uakino.putExtra("q",R_FilmName+" ("+FilmYear+")"); startActivity(i_uakino); break; }
                        case "Kinosha":{ Play(); break; }
                        case "VideoFrame":{ Intent i_video_frame=new Intent(new_profile.this, VideoFrame.class); i_video_frame.putExtra("t",R_FilmName); i_video_frame.putExtra("kp",KPID); startActivity(i_video_frame); break; }
                        case "Zona":{ if(KPID.length()>0){ Intent i_zona=new Intent(new_profile.this,Zona.class); i_zona.putExtra("u",R_FilmName); i_zona.putExtra("y",FilmYear); i_zona.putExtra("s",isSerial); startActivity(i_zona); }
                            else{ Toast.makeText(new_profile.this,R.string.mw_profile_not_found,Toast.LENGTH_SHORT).show(); } break; } } }
            }).show(); break; }
        // Moonwalk as the default behaves as in the picker, and shows the not-found toast when the
        // lookup gave no URI.
        case "Moonwalk":{ if(MOONWALK_URI.length()>0){ if(Launchers.checkMW(this)){ Launchers.Moonwalk(this,MOONWALK_URI,R_FilmName); }
                else{
                    new MaterialDialog.Builder(this).title(R.string.profile_plugin_not_exist).content(R.string.profile_mw_plguin_not_exist_message).positiveText(R.string.profile_yes_btn)
                        .negativeText(R.string.profile_no_btn).onAny(new MaterialDialog.SingleButtonCallback() { @Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if(which == DialogAction.POSITIVE){try{startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.veldetra.lib.mw")));}catch (ActivityNotFoundException ane){
                            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=ru.veldetra.lib.mw")));}} } }).show(); } }
            else{ Toast.makeText(new_profile.this,R.string.mw_profile_not_found,Toast.LENGTH_SHORT).show(); } break; }
        // Filmix searches by title and year, passed as the "t" and "y" extras.
        case "Filmix (рекомендуем)":{ Intent i_filmix=new Intent(new_profile.this,Filmix.class); i_filmix.putExtra("y",FilmYear); i_filmix.putExtra("t",R_FilmName); startActivity(i_filmix); break; }
        case "Zona":{ if(KPID.length()>0){ Intent i=new Intent(new_profile.this,Zona.class); i.putExtra("u",R_FilmName);i.putExtra("y",FilmYear);i.putExtra("s",isSerial); startActivity(i); }
            else{ Toast.makeText(new_profile.this,R.string.mw_profile_not_found,Toast.LENGTH_SHORT).show(); } break; }
        case "VideoFrame":{ Intent i_video_frame=new Intent(new_profile.this,VideoFrame.class); i_video_frame.putExtra("t",R_FilmName); i_video_frame.putExtra("kp",KPID); startActivity(i_video_frame); break; }
        case "HDGo":{ Intent i_hdgo=new Intent(new_profile.this,HDGO.class); i_hdgo.putExtra("t",R_FilmName); i_hdgo.putExtra("hdgo",HDGO_URI); startActivity(i_hdgo); break; }
        // The Yadoma query here is "title year", while the picker path sends "title (year)".
        case "Yadoma":{ Intent i_uakino=new Intent(new_profile.this,UAKino.class); i_uakino.putExtra("q",R_FilmName+" "+FilmYear); startActivity(i_uakino); break; }
        // Kinosha as the default goes straight to the direct file request in Play.
        case "Kinosha (рекомендуем)":{ Play(); break;} } }
    /**
     * Results from launched players are passed to VideoLauncher together with the current FilmID.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){VideoLauncher.activityResult(requestCode,resultCode,data,FilmID);}}
