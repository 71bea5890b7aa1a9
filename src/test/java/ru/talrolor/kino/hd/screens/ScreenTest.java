package ru.talrolor.kino.hd.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import ru.talrolor.kino.hd.R;
import ru.talrolor.kino.hd.SiteTest;

/**
 * The screens also call outside hosts (trackers, update feeds, ...). Here Ion's requests to any host but the site
 * go to a local server, at {@link #outside}/host/path?query, which answers with the first of {@link #pages} whose key
 * the request contains, else 404.
 */
abstract class ScreenTest extends SiteTest {
    final Map<String, String> pages = new LinkedHashMap<>();
    String outside;
    private HttpServer server;
    private AsyncHttpRequestFactory real;

    @Before
    public void keepOutsideHostsLocal() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String body = null;
            for (Map.Entry<String, String> p : pages.entrySet())
                if (body == null && x.getRequestURI().toString().contains(p.getKey())) body = p.getValue();
            byte[] b = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 404 : 200, b.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        outside = "http://127.0.0.1:" + server.getAddress().getPort();
        Ion.Config config = Ion.getDefault(context).configure();
        real = config.getAsyncHttpRequestFactory();
        config.setAsyncHttpRequestFactory((uri, method, headers) -> real.createAsyncHttpRequest(
                "127.0.0.1".equals(uri.getHost()) ? uri
                        : Uri.parse(outside + "/" + uri.getHost() + uri.getEncodedPath() + "?" + uri.getEncodedQuery()),
                method, headers));
    }

    @After
    public void releaseOutsideHosts() {
        Ion.getDefault(context).configure().setAsyncHttpRequestFactory(real);
        server.stop(0);
    }

    /** FilmixMain as SplashScreen starts it, once its first page has loaded. */
    FilmixMain catalogue() throws Exception {
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class, new Intent(context, FilmixMain.class)).setup().get();
        ListView list = main.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return main;
    }

    /** The title page as a search result opens it, once the site's answer has filled it. */
    Profile title(String id) throws Exception {
        Profile profile = Robolectric.buildActivity(Profile.class, new Intent(context, Profile.class).putExtra("u", id)).setup().get();
        TextView title = profile.findViewById(R.id.filmix_api_title);
        waitFor(() -> title.getText().length() > 0);
        return profile;
    }

    /** The titles the rows of a catalogue list show. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        return titles;
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of a list dialog. */
    static void pick(MaterialDialog list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Clicks the view of the screen that shows the given text, as the user does on a button without an id. */
    static void click(Activity screen, int text) {
        View found = find(screen.getWindow().getDecorView(), screen.getString(text));
        if (found == null) throw new AssertionError("nothing shows " + screen.getString(text));
        found.performClick();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
