/*
 * URL-encodes text using the windows-1251 charset. If encoding throws, it returns "err: " plus the
 * exception message, so the caller gets a string in every case.
 */
package ru.talrolor.kino.hd.Helpers;

import java.net.URLEncoder;

public class CP1251 {
    public static String GET(String text){
        String val;
        try {
            val = URLEncoder.encode(text, "windows-1251");
        } catch (Exception e) {
            val = "err: "+e.getMessage();
        }
        return val;
    }
}
