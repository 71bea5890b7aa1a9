package com.yandex.mobile.ads.impl;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * A request for retrieving the response body at a given URL as a String.
 */
public final class StringRequest extends Request<String> {
    private final Response.Listener<String> listener;

    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected final Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // Decodes the body with the charset named in the response's Content-Type header; an
            // unsupported charset falls back to the platform default below.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected final void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
