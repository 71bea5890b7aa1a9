// Stand-in for the Yandex ads SDK's internal parsed response, with its listener types a (error) and b (result).
package com.yandex.mobile.ads.impl;

import java.util.Map;

public final class kp<T> {
    public final T result;
    public final Map<String, String> cacheHeaders;

    private kp(T result, Map<String, String> cacheHeaders) {
        this.result = result;
        this.cacheHeaders = cacheHeaders;
    }

    public static <T> kp<T> a(T result, Map<String, String> cacheHeaders) {
        return new kp<>(result, cacheHeaders);
    }

    public interface a {
    }

    public interface b<T> {
        void a(T response);
    }
}
