// Stand-in for the catalogue site, run on this machine for tests and the start command.
// Every answer is computed from the shipped data file and from what clients posted before.
package catalogue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accounts, sessions, votes, view counts and list changes live only in memory, built from the data
 * file, and are lost on stop, unlike a site that keeps its data between runs.
 */
public final class CatalogueSite {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern TITLE_PAGE = Pattern.compile("/(\\d+)(?:-[^/]*)?\\.html");
    private static final Pattern LIST_PAGE = Pattern.compile("/(favorites|watch_later)(?:/page/(\\d+))?/?");

    private final HttpServer server;
    private final String url;
    private final Path dir;
    private final JsonObject data;
    private final int pageSize;
    private final Map<String, JsonObject> titles = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, Integer> votes = new HashMap<>();
    private final Map<String, Integer> views = new HashMap<>();
    private final Set<String> searchTokens = new LinkedHashSet<>();
    private final SecureRandom random = new SecureRandom();

    /** One account of the data file with the lists it changes while the site runs. */
    private static final class User {
        final JsonObject data;
        final Set<String> favourites = new LinkedHashSet<>();
        final Set<String> watchLater = new LinkedHashSet<>();
        final Map<String, Set<String>> subscriptions = new LinkedHashMap<>();
        String readUntil;

        User(JsonObject data) {
            this.data = data;
            for (JsonElement e : data.getAsJsonArray("favourites")) favourites.add(e.getAsString());
            for (JsonElement e : data.getAsJsonArray("watch_later")) watchLater.add(e.getAsString());
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("subscriptions").entrySet())
                subscriptions.put(e.getKey(), strings(e.getValue().getAsJsonArray(), new LinkedHashSet<>()));
            readUntil = data.get("read_until").getAsString();
        }
    }

    /** One request: its query and form parameters, its cookies and the user its session belongs to. */
    private final class Req {
        final HttpExchange x;
        final Map<String, List<String>> p = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final User user;

        Req(HttpExchange x) throws IOException {
            this.x = x;
            params(x.getRequestURI().getRawQuery(), p);
            try (InputStream in = x.getRequestBody()) {
                params(new String(readAll(in), StandardCharsets.UTF_8), p);
            }
            for (String header : x.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>()))
                for (String pair : header.split(";")) {
                    int i = pair.indexOf('=');
                    if (i > 0) cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
                }
            User u = sessions.get(cookies.get("FILMIXNET"));
            if (u == null) u = sessions.get(cookies.get("dle_password"));
            user = u != null ? u : sessions.get(x.getRequestHeaders().getFirst("X-FX-Token"));
        }

        String p(String name) {
            List<String> v = p.get(name);
            return v == null ? null : v.get(0);
        }
    }

    private CatalogueSite(Path dataFile) throws IOException {
        dir = dataFile.toAbsolutePath().getParent();
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(r).getAsJsonObject();
        }
        pageSize = data.get("page_size").getAsInt();
        for (JsonElement e : data.getAsJsonArray("titles")) titles.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : data.getAsJsonArray("users")) users.put(str(e.getAsJsonObject(), "login"), new User(e.getAsJsonObject()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static CatalogueSite start(Path dataFile) throws IOException {
        CatalogueSite site = new CatalogueSite(dataFile);
        site.server.start();
        return site;
    }

    /** The address in the form of the app's domain setting: scheme://host:port, no trailing slash. */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            Req r = new Req(x);
            synchronized (this) {
                route(r);
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e));
        } finally {
            x.close();
        }
    }

    private void route(Req r) throws IOException {
        String path = r.x.getRequestURI().getPath();
        Matcher m;
        switch (path) {
            case "/android.php":
                if (r.p.containsKey("get_profile")) profile(r);
                else if (r.p("newsid") != null) title(r);
                else if ("search".equals(r.p("do"))) search(r);
                else if ("comments".equals(r.p("do"))) comments(r);
                else list(r);
                return;
            case "/api/notifications/get": notifications(r); return;
            case "/api/notifications/set_read": setRead(r); return;
            case "/api/episodes/get": episodes(r); return;
            case "/api/movies/get_episodes": addedEpisodes(r); return;
            case "/api/movies/player_data": playerData(r); return;
            case "/api/movies/subscribe": subscribe(r, true); return;
            case "/api/movies/unsubscribe": subscribe(r, false); return;
            case "/api/person/short_info": person(r); return;
            case "/engine/ajax/rating.php": rate(r); return;
            case "/engine/ajax/favorites.php": mark(r, "fav_id", "plus", r.user == null ? null : r.user.favourites); return;
            case "/engine/ajax/watch_later.php": mark(r, "post_id", "add", r.user == null ? null : r.user.watchLater); return;
            case "/engine/ajax/random_movie.php": randomTitle(r); return;
            case "/engine/ajax/sphinx_search.php": fullSearch(r); return;
        }
        if ((m = TITLE_PAGE.matcher(path)).matches() && titles.containsKey(m.group(1))) titlePage(r, titles.get(m.group(1)));
        else if (path.startsWith("/search/")) searchPage(r);
        else if ((m = LIST_PAGE.matcher(path)).matches()) userList(r, m.group(1), m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
        else if ((m = Pattern.compile("/reviews/(\\d+)").matcher(path)).matches() && titles.containsKey(m.group(1))) reviews(r, titles.get(m.group(1)));
        else if ((m = Pattern.compile("/download/(\\d+)").matcher(path)).matches() && titles.containsKey(m.group(1))) torrents(r, titles.get(m.group(1)));
        else if ((m = Pattern.compile("/pl/(\\d+)/(\\d+)").matcher(path)).matches() && titles.containsKey(m.group(1))) playlist(r, titles.get(m.group(1)), Integer.parseInt(m.group(2)));
        else if ((m = Pattern.compile("/posters/([\\w-]+\\.png)").matcher(path)).matches() && Files.exists(dir.resolve("posters").resolve(m.group(1))))
            send(r.x, 200, "image/png", Files.readAllBytes(dir.resolve("posters").resolve(m.group(1))));
        else send(r.x, 404, "text/html", "<h1>404</h1>");
    }

    // ---- android.php

    /** Login when the form carries credentials, else the profile of the session's user. */
    private void profile(Req r) throws IOException {
        User u = r.user;
        if (r.p.containsKey("login_name")) {
            u = users.get(r.p("login_name"));
            if (u == null || !str(u.data, "password").equals(r.p("login_password"))) {
                json(r, 403, error("Неверный логин или пароль"));
                return;
            }
            String token = token(), password = token();
            sessions.put(token, u);
            sessions.put(password, u);
            for (String cookie : new String[]{"dle_user_id=" + str(u.data, "id"), "dle_password=" + password, "dle_hash=" + token(), "FILMIXNET=" + token})
                r.x.getResponseHeaders().add("Set-Cookie", cookie + "; path=/");
            r.x.getResponseHeaders().add("X-FX-Token", token);
        }
        if (u == null) {
            json(r, 403, error("Требуется авторизация"));
            return;
        }
        JsonObject ud = new JsonObject();
        for (String k : new String[]{"is_pro", "is_pro_plus", "pro_date", "display_name", "login"}) ud.add(k, u.data.get(k));
        ud.addProperty("foto", url + "/posters/avatar.png");
        JsonObject o = new JsonObject();
        o.add("user_data", ud);
        json(r, 200, o);
    }

    /** A catalogue page: the filter of requested_url, sorted by orderby/orderdir, page cstart. */
    private void list(Req r) throws IOException {
        String filter = r.p("requested_url") == null ? "" : r.p("requested_url").replaceFirst("^filters/", "");
        List<JsonObject> found = select(filter);
        Comparator<JsonObject> order;
        switch (String.valueOf(r.p("orderby"))) {
            case "title": order = Comparator.comparing(t -> str(t, "title")); break;
            case "year": order = Comparator.comparingInt(t -> t.get("year").getAsInt()); break;
            case "rating": order = Comparator.comparingInt(this::rating); break;
            case "comm_num": order = Comparator.comparingInt(t -> t.getAsJsonArray("comments").size()); break;
            case "news_read": order = Comparator.comparingInt(this::views); break;
            default: order = Comparator.comparing(t -> str(t, "date"));
        }
        found.sort("asc".equals(r.p("orderdir")) ? order : order.reversed());
        JsonArray page = new JsonArray();
        for (JsonObject t : page(found, r.p("cstart") == null ? 1 : Integer.parseInt(r.p("cstart")))) page.add(item(t));
        json(r, 200, page);
    }

    private void title(Req r) throws IOException {
        JsonObject t = titles.get(r.p("newsid"));
        if (t == null) {
            json(r, 404, error("Новость не найдена"));
            return;
        }
        String id = str(t, "id");
        views.merge(id, 1, Integer::sum);
        JsonObject o = item(t);
        for (String k : new String[]{"alt_name", "section", "kp_rating", "kp_votes", "imdb_rating", "imdb_votes", "duration", "date", "short_story"})
            o.addProperty(k, str(t, k));
        o.addProperty("rip", str(t, "quality"));
        o.add("countries", names(t.getAsJsonArray("countries"), "countries"));
        o.add("categories", names(t.getAsJsonArray("genres"), "genres"));
        o.add("directors", t.get("directors"));
        JsonArray relates = new JsonArray();
        for (JsonObject other : titles.values())
            if (other != t && relates.size() < 5 && shares(other.getAsJsonArray("genres"), t.getAsJsonArray("genres"))) {
                JsonObject rel = new JsonObject();
                rel.addProperty("id", str(other, "id"));
                rel.addProperty("title", str(other, "title"));
                rel.addProperty("poster", poster(other));
                relates.add(rel);
            }
        o.add("relates", relates);
        JsonObject links = new JsonObject();
        if (t.has("trailer")) {
            JsonObject trailer = new JsonObject();
            trailer.addProperty("link", encode(video(id, "trailer", t.getAsJsonArray("trailer"))));
            JsonArray trailers = new JsonArray();
            trailers.add(trailer);
            links.add("trailer", trailers);
        }
        o.add("player_links", links);
        o.addProperty("favorited", r.user != null && r.user.favourites.contains(id));
        o.addProperty("watch_later", r.user != null && r.user.watchLater.contains(id));
        json(r, 200, o);
    }

    private void search(Req r) throws IOException {
        String q = r.p("story") == null ? "" : r.p("story").trim().toLowerCase();
        JsonArray found = new JsonArray();
        for (JsonObject t : titles.values())
            if (named(t, q)) found.add(item(t));
        json(r, 200, found);
    }

    /** Whether the lower-case query q is part of the title or the original title. */
    private static boolean named(JsonObject t, String q) {
        return !q.isEmpty() && (str(t, "title").toLowerCase().contains(q) || str(t, "original_title").toLowerCase().contains(q));
    }

    private void comments(Req r) throws IOException {
        JsonObject t = titles.get(r.p("post_id"));
        JsonArray out = new JsonArray();
        if (t != null)
            for (JsonElement e : t.getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject(), o = new JsonObject();
                o.addProperty("date", str(c, "date"));
                o.addProperty("name", str(c, "user"));
                o.addProperty("text", str(c, "text"));
                o.addProperty("avatar", url + "/posters/avatar.png");
                out.add(o);
            }
        json(r, 200, out);
    }

    // ---- api

    private void notifications(Req r) throws IOException {
        if (r.user == null) {
            json(r, 403, error("Требуется авторизация"));
            return;
        }
        List<JsonObject> all = notes(r.user);
        int unread = 0;
        for (JsonObject n : all) if (str(n, "date").compareTo(r.user.readUntil) > 0) unread++;
        JsonArray items = new JsonArray();
        for (JsonObject n : page(all, r.p("page") == null ? 1 : Integer.parseInt(r.p("page")))) items.add(n);
        JsonObject m = new JsonObject();
        m.addProperty("unreaded", unread);
        m.add("items", items);
        json(r, 200, message(m));
    }

    /** Marks read every notification up to the date of the one given. */
    private void setRead(Req r) throws IOException {
        if (r.user == null) {
            json(r, 403, error("Требуется авторизация"));
            return;
        }
        for (JsonObject n : notes(r.user))
            if (str(n, "id").equals(r.p("id")) && str(n, "date").compareTo(r.user.readUntil) > 0) r.user.readUntil = str(n, "date");
        json(r, 200, message(new JsonPrimitive(r.user.readUntil)));
    }

    /** The episode guide: seasons newest first, each episode with the days left until it airs. */
    private void episodes(Req r) throws IOException {
        JsonObject t = titles.get(r.p("post_id"));
        TreeMap<Integer, JsonArray> seasons = new TreeMap<>(Comparator.reverseOrder());
        if (t != null && t.has("episodes"))
            for (JsonElement e : t.getAsJsonArray("episodes")) {
                JsonObject ep = e.getAsJsonObject(), o = new JsonObject();
                long days = ChronoUnit.DAYS.between(LocalDateTime.now(), LocalDateTime.parse(str(ep, "d"), STAMP));
                o.addProperty("e", ep.get("e").getAsInt());
                o.addProperty("sd", days > 0 ? days + " дн." : "");
                o.addProperty("n", str(ep, "n"));
                o.addProperty("d", str(ep, "d"));
                seasons.computeIfAbsent(ep.get("s").getAsInt(), s -> new JsonArray()).add(o);
            }
        JsonObject byName = new JsonObject();
        for (Map.Entry<Integer, JsonArray> e : seasons.entrySet()) byName.add(String.valueOf(e.getKey()), e.getValue());
        JsonObject m = new JsonObject();
        m.add("episodes", byName);
        json(r, 200, message(m));
    }

    /** Every episode in every translation, oldest first, so the last entry is the newest. */
    private void addedEpisodes(Req r) throws IOException {
        JsonObject t = titles.get(r.p("post_id"));
        List<JsonObject> out = new ArrayList<>();
        if (t != null && t.has("episodes"))
            for (JsonElement e : t.getAsJsonArray("episodes"))
                for (JsonElement tr : t.getAsJsonArray("translations")) {
                    JsonObject ep = e.getAsJsonObject(), o = new JsonObject();
                    o.addProperty("id", episodeId(t, ep));
                    o.addProperty("season", ep.get("s").getAsInt());
                    o.addProperty("episode", ep.get("e").getAsInt());
                    o.addProperty("translation", tr.getAsString());
                    o.addProperty("date", str(ep, "d"));
                    out.add(o);
                }
        out.sort(Comparator.comparing(o -> str(o, "date")));
        JsonArray a = new JsonArray();
        out.forEach(a::add);
        json(r, 200, message(a));
    }

    /** Translations with their encoded links: a file link for a film, a playlist link for a serial. */
    private void playerData(Req r) throws IOException {
        JsonObject t = titles.get(r.p("post_id"));
        if (t == null) {
            json(r, 404, error("Новость не найдена"));
            return;
        }
        String id = str(t, "id");
        boolean serial = t.has("episodes");
        JsonObject flash = new JsonObject();
        JsonArray translations = t.getAsJsonArray("translations");
        for (int i = 0; i < translations.size(); i++)
            flash.addProperty(translations.get(i).getAsString(),
                    encode(serial ? url + "/pl/" + id + "/" + i : video(id + "/" + i, "film", t.getAsJsonArray("qualities"))));
        JsonArray subscribed = new JsonArray();
        if (r.user != null) for (String s : r.user.subscriptions.getOrDefault(id, new LinkedHashSet<>())) subscribed.add(s);
        JsonObject tr = new JsonObject();
        tr.addProperty("pl", serial ? "yes" : "no");
        tr.add("flash", flash);
        tr.add("subscriptions", subscribed);
        JsonObject m = new JsonObject();
        m.add("translations", tr);
        json(r, 200, message(m));
    }

    private void subscribe(Req r, boolean on) throws IOException {
        JsonObject t = titles.get(r.p("id"));
        if (r.user == null || t == null) {
            json(r, r.user == null ? 403 : 404, error(r.user == null ? "Требуется авторизация" : "Новость не найдена"));
            return;
        }
        Set<String> known = strings(t.getAsJsonArray("translations"), new LinkedHashSet<>());
        Set<String> subs = r.user.subscriptions.computeIfAbsent(str(t, "id"), k -> new LinkedHashSet<>());
        for (String name : r.p.getOrDefault("translations[]", new ArrayList<>()))
            if (known.contains(name)) {
                if (on) subs.add(name);
                else subs.remove(name);
            }
        JsonArray now = new JsonArray();
        subs.forEach(now::add);
        json(r, 200, message(now));
    }

    private void person(Req r) throws IOException {
        JsonObject p = null;
        for (JsonElement e : data.getAsJsonArray("persons")) if (str(e.getAsJsonObject(), "id").equals(r.p("id"))) p = e.getAsJsonObject();
        if (p == null) {
            json(r, 404, error("Персона не найдена"));
            return;
        }
        String name = str(p, "name");
        LocalDate birth = LocalDate.parse(str(p, "birth"));
        int age = Period.between(birth, LocalDate.now()).getYears();
        String years = age % 10 == 1 && age % 100 != 11 ? "год" : age % 10 >= 2 && age % 10 <= 4 && (age % 100 < 12 || age % 100 > 14) ? "года" : "лет";
        int[] starts = {120, 219, 321, 420, 521, 621, 723, 823, 923, 1023, 1122, 1222};
        String[] signs = {"Водолей", "Рыбы", "Овен", "Телец", "Близнецы", "Рак", "Лев", "Дева", "Весы", "Скорпион", "Стрелец", "Козерог"};
        String sign = "Козерог";
        for (int i = 0; i < starts.length; i++) if (birth.getMonthValue() * 100 + birth.getDayOfMonth() >= starts[i]) sign = signs[i];
        Set<String> career = new LinkedHashSet<>();
        JsonArray movies = new JsonArray();
        for (JsonObject t : titles.values()) {
            boolean directs = strings(t.getAsJsonArray("directors"), new LinkedHashSet<>()).contains(name);
            boolean plays = strings(t.getAsJsonArray("actors"), new LinkedHashSet<>()).contains(name);
            if (directs) career.add("Режиссёр");
            if (plays) career.add("Актёр");
            if (directs || plays) {
                JsonObject mv = new JsonObject();
                mv.addProperty("title", str(t, "title"));
                mv.addProperty("url", page(t));
                movies.add(mv);
            }
        }
        JsonObject m = new JsonObject();
        m.addProperty("name", name);
        m.addProperty("original_name", str(p, "original_name"));
        m.addProperty("birth", birth.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        m.addProperty("age_text", age + " " + years);
        m.addProperty("zodiak", sign);
        m.addProperty("career", String.join(", ", career));
        m.addProperty("birth_place", str(p, "birth_place"));
        m.addProperty("poster", url + "/posters/avatar.png");
        m.add("movies", movies);
        json(r, 200, message(m));
    }

    // ---- engine/ajax

    /** A vote of +1 or -1; a voter's later vote on the same title replaces the earlier one. */
    private void rate(Req r) throws IOException {
        JsonObject t = titles.get(r.p("news_id"));
        if (t == null || !("1".equals(r.p("go_rate")) || "-1".equals(r.p("go_rate")))) {
            json(r, 404, error("Новость не найдена"));
            return;
        }
        String voter = r.user != null ? str(r.user.data, "login") : "ip:" + r.x.getRemoteAddress().getAddress().getHostAddress();
        votes.put(voter + " " + str(t, "id"), Integer.parseInt(r.p("go_rate")));
        int p = votes(t, 1), n = votes(t, -1), rate = p - n;
        JsonObject o = new JsonObject();
        o.addProperty("rate", (rate > 0 ? "+" : "") + rate);
        o.addProperty("p_votes", String.valueOf(p));
        o.addProperty("n_votes", String.valueOf(n));
        o.addProperty("p_rate", String.valueOf(p + n == 0 ? 0 : Math.round(100.0 * p / (p + n))));
        o.addProperty("n_rate", String.valueOf(p + n == 0 ? 0 : 100 - Math.round(100.0 * p / (p + n))));
        JsonObject reply = new JsonObject();
        reply.add("error", o);
        json(r, 200, reply);
    }

    /** Adds a title to or removes it from the user's favourites or watch-later list. */
    private void mark(Req r, String idParam, String addAction, Set<String> marks) throws IOException {
        JsonObject t = titles.get(r.p(idParam));
        if (marks == null || t == null) {
            json(r, marks == null ? 403 : 404, error(marks == null ? "Требуется авторизация" : "Новость не найдена"));
            return;
        }
        if (addAction.equals(r.p("action"))) marks.add(str(t, "id"));
        else marks.remove(str(t, "id"));
        JsonArray now = new JsonArray();
        marks.forEach(now::add);
        json(r, 200, message(now));
    }

    /** A random title matching the filter "y<min>;<max>-c<N>-g<N>-m<section>". */
    private void randomTitle(Req r) throws IOException {
        List<JsonObject> found = select(r.p("filter") == null ? "" : r.p("filter"));
        if (found.isEmpty()) {
            html(r, "<div class=\"random-movie\">По вашему запросу ничего не найдено</div>");
            return;
        }
        JsonObject t = found.get(random.nextInt(found.size()));
        html(r, "<div class=\"random-movie\" data-id=\"" + str(t, "id") + "\"><a itemprop=\"url\" href=\"" + page(t) + "\">"
                + str(t, "title") + "</a></div>");
    }

    // ---- HTML pages

    /** The title page: read for its meta key, its comments and reviews links and the comments themselves. */
    private void titlePage(Req r, JsonObject t) throws IOException {
        String id = str(t, "id");
        StringBuilder b = new StringBuilder("<html><head><meta property=\"og:image\" content=\"" + poster(t) + "\">")
                .append("<script>var meta_key = ['").append(id).append("', '").append(str(t, "alt_name")).append("'];</script></head><body>\n")
                .append("<article class=\"fullstory news-").append(id).append("\" data-serial=\"").append(t.has("episodes") ? "yes" : "no").append("\">\n")
                .append("<h1 class=\"name\" itemprop=\"name\">").append(str(t, "title")).append("</h1>\n")
                .append("<ul class=\"tabs\"><li data-id=\"comments\"><a rel=\"nofollow\" href=\"").append(page(t)).append("\">Комментарии</a></li>");
        if (t.getAsJsonArray("reviews").size() > 0)
            b.append("<li data-id=\"reviews\"><a rel=\"nofollow\" href=\"").append(url).append("/reviews/").append(id).append("\">Рецензии</a></li>");
        b.append("</ul>\n</article>\n");
        if (t.getAsJsonArray("comments").size() > 0) b.append("<div id=\"dle-comments-list\">\n");
        int n = 0;
        for (JsonElement e : t.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            b.append("<div class=\"comment\"><img src=\"/posters/avatar.png\"><div class=\"comment-name \">").append(str(c, "user"))
                    .append("</div><div class=\"comment-date\">").append(str(c, "date")).append("</div><div id='comm-id-")
                    .append(id).append(++n).append("'>").append(str(c, "text")).append("</div></div>\n");
        }
        html(r, b.append(n > 0 ? "</div>\n" : "").append("<script> var filter_data={};</script></body></html>").toString());
    }

    private void reviews(Req r, JsonObject t) throws IOException {
        StringBuilder b = new StringBuilder("<html><body><div class=\"reviews\">\n");
        for (JsonElement e : t.getAsJsonArray("reviews")) {
            JsonObject v = e.getAsJsonObject();
            int count = 0;
            for (JsonObject other : titles.values())
                for (JsonElement o : other.getAsJsonArray("reviews")) if (str(o.getAsJsonObject(), "user").equals(str(v, "user"))) count++;
            b.append("<div class=\"avatar-block\"><img src=\"/posters/avatar.png\"></div>\n<div class=\"author\">\n   <span>")
                    .append(str(v, "user")).append("</span></div><em class=\"count\">").append(count).append("</em>\n")
                    .append("<time itemprop=\"datePublished\" content=\"").append(str(v, "date")).append("\">")
                    .append(LocalDate.parse(str(v, "date")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))).append("</time>\n")
                    .append("<div itemprop=\"headline\" class=\"review-title\">").append(str(v, "title")).append("</div>\n")
                    .append("<div class=\"text-full\">").append(str(v, "text")).append("</div>\n");
        }
        html(r, b.append("</div><script> var filter_data={};</script></body></html>").toString());
    }

    /** The user's favourites or watch-later list as site list pages. */
    private void userList(Req r, String which, int pageNo) throws IOException {
        if (r.user == null) {
            send(r.x, 403, "text/html", "<h1>Требуется авторизация</h1>");
            return;
        }
        List<JsonObject> marked = new ArrayList<>();
        for (String id : which.equals("favorites") ? r.user.favourites : r.user.watchLater) marked.add(titles.get(id));
        StringBuilder b = new StringBuilder("<html><head><script>var dle_user_name=\"").append(str(r.user.data, "display_name"))
                .append("\";</script></head><body>\n");
        for (JsonObject t : page(marked, pageNo)) article(b, t);
        html(r, b.append("</body></html>").toString());
    }

    /** A title as the site's list pages show it (favourites, watch later, search results). */
    private void article(StringBuilder b, JsonObject t) {
        int rating = rating(t);
        b.append("<article class=\"shortstory line\" data-id=\"").append(str(t, "id")).append("\">\n")
                .append("<a itemprop=\"url\" href=\"").append(page(t)).append("\"></a>\n")
                .append("<span class=\"count ").append(rating < 0 ? "red" : "green").append("\">").append(rating).append("</span>\n");
        JsonObject last = lastEpisode(t);
        if (last != null)
            b.append("<span class=\"added-info\">").append(str(last, "s")).append(" сезон, ").append(str(last, "e")).append(" серия</span>\n")
                    .append("<span class=\"ico\">").append(t.get("status").getAsInt() == 2 ? "Закрыт" : "В эфире").append("</span>\n");
        b.append("<span class=\"rateinf ratePos\">").append(votes(t, 1)).append("</span><span class=\"rateinf rateNeg\">").append(votes(t, -1)).append("</span>\n")
                .append("<img src=\"").append(poster(t)).append("\">\n")
                .append("<div class=\"quality\">").append(str(t, "quality")).append("</div>\n")
                .append("<a class=\"btn-tooltip\">").append(str(t, "title")).append("</a>\n")
                .append("<div class=\"item\"><span class=\"label\">Жанр:</span><span class=\"item-content\">")
                .append(join(names(t.getAsJsonArray("genres"), "genres"))).append("</span></div>\n")
                .append("<a itemprop=\"copyrightYear\" href=\"#\">").append(str(t, "year")).append("</a>\n")
                .append("<div class=\"item\"><span class=\"label\">Перевод:</span><span class=\"item-content\">")
                .append(join(t.getAsJsonArray("translations"))).append("</span></div>\n")
                .append("<div class=\"item\"><span class=\"label\">В ролях:</span><span class=\"item-content\">")
                .append(join(t.getAsJsonArray("actors"))).append("</span></div>\n</article>\n");
    }

    /** The search page: read by the app for the hidden token field of its full-search form. */
    private void searchPage(Req r) throws IOException {
        String token = token();
        searchTokens.add(token);
        html(r, "<html><body><form name=\"fullsearch\" id=\"fullsearch\"><input type=\"hidden\" name=\"dle_search_token\" value=\""
                + token + "\"><input name=\"story\"></form></body></html>");
    }

    /** Full search posted with the page's token: titles matching story within years_ot..years_do, page search_start. */
    private void fullSearch(Req r) throws IOException {
        if (!searchTokens.contains(r.p("dle_search_token"))) {
            send(r.x, 403, "text/html", "<h1>Доступ запрещён</h1>");
            return;
        }
        String q = r.p("story") == null ? "" : r.p("story").trim().toLowerCase();
        int from = r.p("years_ot") == null ? 0 : Integer.parseInt(r.p("years_ot")), to = r.p("years_do") == null ? 9999 : Integer.parseInt(r.p("years_do"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : titles.values())
            if (named(t, q) && t.get("year").getAsInt() >= from && t.get("year").getAsInt() <= to) found.add(t);
        if (found.isEmpty()) {
            html(r, "<h3>По вашему запросу ничего не найдено</h3>");
            return;
        }
        StringBuilder b = new StringBuilder("<script>var res_count=").append(found.size()).append(";</script>\n");
        for (JsonObject t : page(found, r.p("search_start") == null ? 1 : Integer.parseInt(r.p("search_start")))) article(b, t);
        html(r, b.toString());
    }

    /** The torrent files page: one file per quality, its size from the running time at that quality. */
    private void torrents(Req r, JsonObject t) throws IOException {
        StringBuilder b = new StringBuilder("<html><body>\n");
        for (JsonElement q : t.getAsJsonArray("qualities"))
            b.append("<div class=\"file-item\">").append(str(t, "title")).append(" (").append(str(t, "year")).append(") ").append(q.getAsInt())
                    .append("p (").append(String.format(java.util.Locale.ROOT, "%.2f GB", t.get("duration").getAsInt() * q.getAsInt() / 100000.0))
                    .append(")</div>\n<script>function go(){window.location.href='").append(url).append("/dl/").append(str(t, "id")).append("-")
                    .append(q.getAsInt()).append(".torrent'}</script>\n");
        html(r, b.append("</body></html>").toString());
    }

    /** A serial's playlist for one translation, encoded like the player links. */
    private void playlist(Req r, JsonObject t, int translation) throws IOException {
        TreeMap<Integer, JsonArray> seasons = new TreeMap<>();
        for (JsonElement e : t.getAsJsonArray("episodes")) {
            JsonObject ep = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("comment", "Серия " + str(ep, "e"));
            o.addProperty("file", video(str(t, "id") + "/" + translation, "s" + str(ep, "s") + "e" + str(ep, "e"), t.getAsJsonArray("qualities")));
            seasons.computeIfAbsent(ep.get("s").getAsInt(), s -> new JsonArray()).add(o);
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, JsonArray> e : seasons.entrySet()) {
            JsonObject season = new JsonObject();
            season.addProperty("comment", "Сезон " + e.getKey());
            season.addProperty("file", "");
            season.add("playlist", e.getValue());
            list.add(season);
        }
        JsonObject o = new JsonObject();
        o.add("playlist", list);
        send(r.x, 200, "text/plain", encode(o.toString()));
    }

    // ---- catalogue data

    /** Titles matching "s<section>-m<section>-g<genre>-c<country>-q<quality class>-y<year>|y<min>;<max>": any value of a kind, all kinds. */
    private List<JsonObject> select(String filter) {
        Map<Character, List<String>> want = new HashMap<>();
        for (String token : filter.split("-"))
            if (token.length() > 1) want.computeIfAbsent(token.charAt(0), k -> new ArrayList<>()).add(token.substring(1));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : titles.values()) {
            boolean all = true;
            for (Map.Entry<Character, List<String>> w : want.entrySet()) {
                boolean any = false;
                for (String v : w.getValue()) any |= matches(t, w.getKey(), v);
                all &= any;
            }
            if (all) found.add(t);
        }
        return found;
    }

    private boolean matches(JsonObject t, char kind, String v) {
        switch (kind) {
            case 's': case 'm': return str(t, "section").equals(v);
            case 'g': return strings(t.getAsJsonArray("genres"), new LinkedHashSet<>()).contains(v);
            case 'c': return strings(t.getAsJsonArray("countries"), new LinkedHashSet<>()).contains(v);
            case 'q': return String.valueOf(qualityClass(t)).equals(v);
            case 'y':
                int year = t.get("year").getAsInt();
                String[] range = v.split(";");
                return range.length == 2 ? year >= Integer.parseInt(range[0]) && year <= Integer.parseInt(range[1]) : String.valueOf(year).equals(v);
            default: return true;
        }
    }

    /** 1 up to 480p, 2 for 720p, 3 for 1080p, 4 for 2160p. */
    private static int qualityClass(JsonObject t) {
        int best = 0;
        for (JsonElement q : t.getAsJsonArray("qualities")) best = Math.max(best, q.getAsInt());
        return best >= 2160 ? 4 : best >= 1080 ? 3 : best >= 720 ? 2 : 1;
    }

    /** A title as the catalogue list and search give it. */
    private JsonObject item(JsonObject t) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "title", "original_title", "quality", "year"}) o.addProperty(k, str(t, k));
        o.addProperty("poster", poster(t));
        o.addProperty("rating", String.valueOf(rating(t)));
        o.add("actors", t.get("actors"));
        JsonObject last = new JsonObject();
        JsonObject ep = lastEpisode(t);
        if (ep != null) {
            last.addProperty("season", str(ep, "s"));
            last.addProperty("episode", str(ep, "e"));
            last.addProperty("translation", t.getAsJsonArray("translations").get(0).getAsString());
            JsonObject stats = new JsonObject();
            Set<String> seasons = new LinkedHashSet<>();
            for (JsonElement e : t.getAsJsonArray("episodes")) seasons.add(str(e.getAsJsonObject(), "s"));
            stats.addProperty("status", str(t, "status"));
            stats.addProperty("comment", "Сезонов: " + seasons.size() + ", серий: " + t.getAsJsonArray("episodes").size());
            o.add("serial_stats", stats);
        } else {
            o.add("serial_stats", null);
        }
        o.add("last_episode", last);
        return o;
    }

    private static JsonObject lastEpisode(JsonObject t) {
        JsonObject last = null;
        if (t.has("episodes"))
            for (JsonElement e : t.getAsJsonArray("episodes"))
                if (last == null || str(e.getAsJsonObject(), "d").compareTo(str(last, "d")) >= 0) last = e.getAsJsonObject();
        return last;
    }

    /** The user's new-episode notifications for the subscribed serials, newest first. */
    private List<JsonObject> notes(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, Set<String>> s : u.subscriptions.entrySet()) {
            JsonObject t = titles.get(s.getKey());
            if (t == null || s.getValue().isEmpty() || !t.has("episodes")) continue;
            for (JsonElement e : t.getAsJsonArray("episodes")) {
                JsonObject ep = e.getAsJsonObject(), n = new JsonObject(), d = new JsonObject();
                d.addProperty("movie_name", str(t, "title"));
                d.addProperty("episode", str(ep, "e"));
                d.addProperty("season", str(ep, "s"));
                d.addProperty("movie_link", page(t));
                n.addProperty("id", episodeId(t, ep));
                n.addProperty("type", "new_episode");
                n.addProperty("date", str(ep, "d"));
                n.addProperty("date_string", LocalDateTime.parse(str(ep, "d"), STAMP).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")));
                n.add("data", d);
                out.add(n);
            }
        }
        out.sort(Comparator.comparing((JsonObject n) -> str(n, "date")).thenComparing(n -> n.get("id").getAsInt()).reversed());
        return out;
    }

    private static int episodeId(JsonObject t, JsonObject ep) {
        return t.get("id").getAsInt() * 10000 + ep.get("s").getAsInt() * 100 + ep.get("e").getAsInt();
    }

    private int votes(JsonObject t, int sign) {
        int n = t.get(sign > 0 ? "p_votes" : "n_votes").getAsInt();
        for (Map.Entry<String, Integer> v : votes.entrySet())
            if (v.getKey().endsWith(" " + str(t, "id")) && v.getValue() == sign) n++;
        return n;
    }

    private int rating(JsonObject t) {
        return votes(t, 1) - votes(t, -1);
    }

    private int views(JsonObject t) {
        return t.get("views").getAsInt() + views.getOrDefault(str(t, "id"), 0);
    }

    private <T> List<T> page(List<T> all, int pageNo) {
        int from = Math.max(0, (pageNo - 1) * pageSize);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private String page(JsonObject t) {
        return url + "/" + str(t, "id") + "-" + str(t, "alt_name") + ".html";
    }

    private String poster(JsonObject t) {
        return url + "/posters/" + str(t, "id") + ".png";
    }

    /** A video link with its quality list, e.g. .../v/101/0/film_[360,480,720].mp4. */
    private String video(String path, String name, JsonArray qualities) {
        return url + "/v/" + path + "/" + name + "_[" + join(qualities).replace(", ", ",") + "].mp4";
    }

    /** The site's link encoding: one leading character, then each character as three hex digits. */
    private static String encode(String s) {
        StringBuilder b = new StringBuilder("#");
        for (char c : s.toCharArray()) b.append(String.format("%03x", (int) c));
        return b.toString();
    }

    private JsonArray names(JsonArray ids, String table) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) out.add(data.getAsJsonObject(table).get(id.getAsString()));
        return out;
    }

    private static boolean shares(JsonArray a, JsonArray b) {
        for (JsonElement e : a) if (b.contains(e)) return true;
        return false;
    }

    private static <C extends java.util.Collection<String>> C strings(JsonArray a, C into) {
        for (JsonElement e : a) into.add(e.getAsString());
        return into;
    }

    private static String join(JsonArray a) {
        return String.join(", ", strings(a, new ArrayList<>()));
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static JsonObject message(JsonElement m) {
        JsonObject o = new JsonObject();
        o.add("message", m);
        return o;
    }

    private static JsonObject error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o;
    }

    private String token() {
        return String.format("%032x", new java.math.BigInteger(128, random));
    }

    // ---- HTTP plumbing

    private static void params(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            into.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i)), k -> new ArrayList<>()).add(i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void json(Req r, int status, JsonElement body) throws IOException {
        send(r.x, status, "application/json", body.toString());
    }

    private static void html(Req r, String body) throws IOException {
        send(r.x, 200, "text/html", body);
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
