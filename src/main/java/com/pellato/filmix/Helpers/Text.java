package com.pellato.filmix.Helpers;

import android.text.Html;

public class Text {
    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o",
            "p", "r", "s", "t", "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};

    /**
     * Transliterates Russian letters for file names; other characters stay. A null title gives "".
     */
    public static String cyrilicToLatin(String text) {
        if (text == null) return "";
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            int i = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (i < 0) {
                result.append(c);
            } else if (Character.isUpperCase(c) && LATIN[i].length() > 0) {
                result.append(Character.toUpperCase(LATIN[i].charAt(0))).append(LATIN[i].substring(1));
            } else {
                result.append(LATIN[i]);
            }
        }
        return result.toString();
    }

    public static class Beutifier {
        /**
         * Text cut out of a page, for display: entities unescaped, tags dropped, newlines kept.
         */
        public static String HTML(String html) {
            return Html.fromHtml(html.replace("\n", "<br>")).toString();
        }

        /**
         * A list row "<key>]<json>" (or bare JSON): the JSON from its first "{".
         */
        public static String JSON(String row) {
            return row.substring(row.indexOf("{"));
        }
    }
}
