package ru.talrolor.kino.hd.joins;

import android.content.Context;
import android.net.Uri;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.loader.AsyncHttpRequestFactory;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pages on this machine for hosts the site stand-in does not serve; keeps each path's last request headers.
 * Once {@link #takeOutsideHosts} ran, the app's requests to any other host come here too (Ion's as
 * /host/path, OkHttp's and URLConnection's through the JVM proxy), so no test reaches past this machine.
 */
final class Pages {
    /** The page for a path with its query ("/a?b=1") and the request body, or null for a 404. */
    interface Reply {
        String page(String path, String body);
    }

    final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final HttpServer server;
    private Context context;
    private AsyncHttpRequestFactory ion;

    Pages(Reply reply) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> answer(x, reply));
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void takeOutsideHosts(Context context) {
        this.context = context;
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        Ion.Config config = Ion.getDefault(context).configure();
        ion = config.getAsyncHttpRequestFactory();
        config.setAsyncHttpRequestFactory((uri, method, headers) -> ion.createAsyncHttpRequest(
                "127.0.0.1".equals(uri.getHost()) ? uri : Uri.parse(url() + "/" + uri.getHost() + uri.getEncodedPath()), method, headers));
    }

    void stop() {
        if (context != null) {
            Ion.getDefault(context).configure().setAsyncHttpRequestFactory(ion);
            for (String scheme : new String[]{"http", "https"}) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
        server.stop(0);
    }

    private void answer(HttpExchange x, Reply reply) throws IOException {
        String body;
        try (InputStream in = x.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
        String page = path == null ? null : reply.page(query == null ? path : path + "?" + query, body);
        if (path != null) headers.put(path, x.getRequestHeaders());
        byte[] b = page == null ? "<h1>404</h1>".getBytes() : page.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        x.sendResponseHeaders(page == null ? 404 : 200, b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
