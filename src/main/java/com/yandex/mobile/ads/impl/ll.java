package com.yandex.mobile.ads.impl;

import java.io.UnsupportedEncodingException;

/**
 * A request for retrieving the response body at a given URL as a String.
 */
public final class ll extends kn {
    private final kp.b<String> a;

    public ll(String url, kp.b<String> listener,
                         kp.a errorListener) {
        super(0, url, errorListener);
        this.a = listener;
    }

    @Override
    protected final kp<String> a(km response) {
        String parsed;
        try {
            // Decodes the body with the charset chosen by le.a from the response's c field; an
            // unsupported charset falls back to the platform default below.
            parsed = new String(response.b, le.a(response.c));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.b);
        }
        return kp.a(parsed, le.a(response));
    }

    @Override
    protected final void b(Object response) {
        // The cast holds because a(km) always builds the kp from a String.
        a.a((String) response);
    }
}
