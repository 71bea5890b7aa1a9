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
            try {
                charNum = Integer.parseInt(str.substring(start + "\\u".length(), end), 16);
            } catch (NumberFormatException e) {
                start = str.indexOf("\\u", start + 1);
                continue;
            }
            symbol = (char) charNum;
            str = str.substring(0, start) + symbol + str.substring(end);
            start = str.indexOf("\\u");
        }

        return str;
    }
}
