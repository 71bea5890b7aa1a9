/*
 * Builds the base request headers for site AJAX calls as a map from header name to a list of
 * values, using the configured domain as Origin and a user agent from AnyHelper.
 */
package com.pellato.filmix.Helpers;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.AnyHelper;

public class Headers {
    public static Map<String,List<String>> FilmixBase(Context context) {
        Map<String, List<String>> map = new HashMap<>();
        List<String> val = new ArrayList<>();
        val.add("application/json, text/javascript, */*; q=0.01");
        map.put("Accept", val);
        // Each header gets a new list; reusing one list would give every header the same values.
        val = new ArrayList<>();
        val.add("ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2");
        map.put("Accept-Language", val);
        val = new ArrayList<>();
        val.add(Domain.Get(context));
        map.put("Origin", val);
        val = new ArrayList<>();
        val.add(AnyHelper.RNDUserAgent(context));
        map.put("User-Agent", val);
        val = new ArrayList<>();
        val.add("XMLHttpRequest");
        map.put("X-Requested-With", val);
        return map;
    }
}
