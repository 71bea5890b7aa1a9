package com.pellato.filmix.Helpers;

/**
 * Player links in the site's link encoding, decoded by Decoder's scheme. The result is a link
 * ending in its quality list ("..._[360,480,720]"), a playlist URL or a serial's JSON; null when
 * the text does not decode.
 */
public class Uppod {
    public static String Decode(String link) {
        try {
            String decoded = Decoder.Unpack(link);
            // Unpack keeps its JSON wrapper when the text is not in the encoding.
            return decoded.startsWith("{\"res\":") ? null : decoded;
        } catch (Exception e) {
            return null;
        }
    }
}
