// Stand-in for the Yandex ads SDK's internal header helper: response charset and cache headers.
package com.yandex.mobile.ads.impl;

import java.util.Map;

public final class le {
    public static String a(Map<String, String> headers) {
        String type = headers == null ? null : headers.get("Content-Type");
        if (type != null) {
            for (String part : type.split(";")) {
                String p = part.trim();
                if (p.startsWith("charset=")) return p.substring(8);
            }
        }
        return "ISO-8859-1";
    }

    public static Map<String, String> a(km response) {
        return response.c;
    }
}
