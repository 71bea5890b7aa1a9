package ru.talrolor.kino.hd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.pellato.filmix.Views.API.Profile;
import com.pellato.filmix.Views.FilmixMain;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.pellato.Views.new_profile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import catalogue.CatalogueSite;
import ru.talrolor.kino.hd.Helpers.Settings;

/**
 * Runs each test against the catalogue site stand-in, with the filmix domain setting pointed at it. The app's
 * requests to any other host go to a server on this machine, at {@link #outside}: Ion's as /host/path?query,
 * OkHttp's and URLConnection's through the JVM proxy. It answers with {@link #reply}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected CatalogueSite site;
    protected Context context;
    protected String outside;
    /** Pages of the outside server: the first whose key the request contains answers it. */
    protected final Map<String, String> pages = new LinkedHashMap<>();
    /** The page for a request (its path and query) and its body, or null for a 404; answers from pages unless set. */
    protected BiFunction<String, String, String> reply = (request, body) -> {
        for (Map.Entry<String, String> page : pages.entrySet())
            if (request.contains(page.getKey())) return page.getValue();
        return null;
    };
    /** The addresses of Ion's requests, as the app asked for them. */
    protected final List<String> requested = new CopyOnWriteArrayList<>();
    /** The last request headers the outside server had for each path. */
    protected final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private HttpServer server;
    private AsyncHttpRequestFactory ion;

    @Before
    public void startSite() throws Exception {
        site = CatalogueSite.start(Paths.get("stubs/site/catalogue.json"));
        context = RuntimeEnvironment.getApplication();
        // Robolectric gives the app no native library folder, which Fresco's SoLoader reads.
        context.getApplicationInfo().nativeLibraryDir = context.getCacheDir().getPath();
        Settings.DEFAULT_FILMIX_DOMAIN.set(context, site.url());
        newProcess();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
        outside = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        Ion.Config config = Ion.getDefault(context).configure();
        ion = config.getAsyncHttpRequestFactory();
        config.setAsyncHttpRequestFactory((uri, method, headers) -> {
            // The outside server refuses the HTTP/2 pseudo-headers (":authority"...) that Kodik's search sends.
            if (headers != null) headers.getMultiMap().keySet().removeIf(name -> name.startsWith(":"));
            requested.add(uri.toString());
            return ion.createAsyncHttpRequest("127.0.0.1".equals(uri.getHost()) ? uri : Uri.parse(outside + "/" + uri.getHost()
                    + uri.getEncodedPath() + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery())), method, headers);
        });
    }

    @After
    public void stopSite() {
        Ion.getDefault(context).configure().setAsyncHttpRequestFactory(ion);
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
        server.stop(0);
        site.stop();
    }

    /** A new process starts with FilmixMain's static filter fields empty. */
    protected static void newProcess() {
        ReflectionHelpers.setStaticField(FilmixMain.class, "FILTERS_2", "");
        ReflectionHelpers.setStaticField(FilmixMain.class, "filter_ids", new HashMap<String, String>());
    }

    private void answer(HttpExchange x) throws IOException {
        String body;
        try (InputStream in = x.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (x.getRequestURI().getPath() != null) headers.put(x.getRequestURI().getPath(), x.getRequestHeaders());
        String page = reply.apply(x.getRequestURI().toString(), body);
        byte[] b = (page == null ? "not found" : page).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(page == null ? 404 : 200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Runs the main looper until the condition holds (the app's network calls answer on other threads); the
     * looper's clock moves on with real time, so delayed messages (Picasso's batches, ...) are delivered too.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Boolean ok;
            try {
                ok = condition.call();
            } catch (RuntimeException e) {
                ok = false;
            }
            if (Boolean.TRUE.equals(ok)) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** SplashScreen, its hand-on to FilmixMain, and the first catalogue page. */
    protected FilmixMain catalogue() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (!splash.isFinishing() || !FilmixMain.class.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("the splash screen does not hand on to FilmixMain");
        FilmixMain main = Robolectric.buildActivity(FilmixMain.class, next).setup().get();
        ListView list = main.findViewById(R.id.new_main_items_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return main;
    }

    /** Taps a catalogue row and opens the title screen with the extras the tap sends; waits for its page. */
    protected static Profile open(FilmixMain main, int position) throws Exception {
        ListView list = main.findViewById(R.id.new_main_items_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Profile title = Robolectric.buildActivity(Profile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> text(title, R.id.filmix_api_title).length() > 0);
        return title;
    }

    /** Fills in and sends the login dialog of FilmixMain's menu, then waits for the answer. */
    protected static void login(FilmixMain main, String login, String password) throws Exception {
        shadowOf(main).clickMenuItem(R.id.filmix_login);
        MaterialDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.d_login)).setText(login);
        ((EditText) dialog.findViewById(R.id.d_pass)).setText(password);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog progress = dialog();
        waitFor(() -> !progress.isShowing());
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The titles the rows of a catalogue or search list show. */
    protected static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        return titles;
    }

    protected static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of a list dialog. */
    protected static void pick(MaterialDialog list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getRecyclerView().findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /** Clicks the view of the screen that shows the given text, as the user does on a button without an id. */
    protected static void click(Activity screen, int text) {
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

    /** A Kinopoisk update row as the streamguard lists give it. */
    protected static String film(int id, String title) {
        return "{\"kinopoisk_id\":\"" + id + "\",\"title_ru\":\"" + title + "\",\"material_data\":{\"kinopoisk_rating\":7.5}}";
    }

    /** The title screen as new_main opens it, for a page address that refuses, so no page is parsed. */
    protected new_profile profile() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Intent i = new Intent(context, new_profile.class).putExtra("u", "http://127.0.0.1:" + port + "/1-film.html");
        return Robolectric.buildActivity(new_profile.class, i).setup().get();
    }
}
