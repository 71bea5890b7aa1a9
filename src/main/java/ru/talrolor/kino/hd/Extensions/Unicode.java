package ru.talrolor.kino.hd.Extensions;

public class Unicode {
    public static String toUTF (String str) {
        int start;
        int end;
        int charNum;
        char symbol;
        start = str.indexOf("\\u");
        while (start > -1 && start <= str.length() - "\\u0000".length()) {
            end = start + "\\u0000".length();
            charNum = Integer.parseInt(str.substring(start + "\\u".length(), end), 16);
            symbol = (char) charNum;
            str = str.substring(0, start) + symbol + str.substring(end);
            start = str.indexOf("\\u");
        }

        return str;
    }
}
