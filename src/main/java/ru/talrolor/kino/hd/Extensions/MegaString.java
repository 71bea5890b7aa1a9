/*
 * Returns the character at index i of s as a one-character string.
 */
package ru.talrolor.kino.hd.Extensions;

public class MegaString {
    public static String From(String s, int i){
        return Character.toString(s.charAt(i));
    }
}
