package ru.talrolor.kino.hd.Extensions;

import com.pellato.filmix.Helpers.Uppod;

/**
 * Filmix player links for the kino.hd screen: one link, or a whole serial response. Same
 * decoding as Uppod.
 */
public class FilmixDecoder {
    public static String HTML5(String link) {
        return Uppod.Decode(link);
    }
}
