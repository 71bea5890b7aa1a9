/*
 * Formats strings from the server for display. A date-time becomes day, Cyrillic month
 * abbreviation, year and time; a date becomes the locale's date form; a seconds count becomes
 * hours and minutes. In the two date methods a parse failure prints its stack trace and yields an
 * empty string.
 */
package net.pellato.Helpers;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime
{
    /**
     * Reads the text with the pattern below and joins day, month abbreviation, four-digit year, a
     * literal asterisk and hours:minutes. Numbers are not zero-padded, so a time of 07:04 comes
     * out as 7:4.
     */
    public static String EPISODES_DATE(String Date)
    {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date dt;
        try {
            dt = input.parse(Date);
            // Date getters: getMonth() is zero-based, getYear() counts from 1900
            return dt.getDate() + " " + MONTH_HELPER(dt.getMonth() + 1) + " " + (dt.getYear() + 1900) + " * " + dt.getHours() + ":" + dt.getMinutes();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Parses a date-only string and renders it in the default locale's date format, without any
     * time text. Returns "" when parsing fails.
     */
    public static String ISO8601(String Date)
    {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");
        Date dt;
        try {
            dt = input.parse(Date);
            return DateFormat.getDateInstance().format(dt);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Maps a one-based month number to its abbreviation. A value outside 1 to 12 matches no case
     * and comes back as its own digits, so 13 returns "13".
     */
    private static String MONTH_HELPER(int M) {
        String m = M + "";
        switch (M) {
            case 1:
                m = "янв";
                break;
            case 2:
                m = "фев";
                break;
            case 3:
                m = "мар";
                break;
            case 4:
                m = "апр";
                break;
            case 5:
                m = "мая";
                break;
            case 6:
                m = "июн";
                break;
            case 7:
                m = "июл";
                break;
            case 8:
                m = "авг";
                break;
            case 9:
                m = "сен";
                break;
            case 10:
                m = "окт";
                break;
            case 11:
                m = "ноя";
                break;
            case 12:
                m = "дек";
                break;
        }
        return m;
    }

    /**
     * Integer division keeps whole hours and whole minutes and drops the leftover seconds, so
     * "3725" gives 1 hour and 2 minutes. Text that is not an integer throws NumberFormatException
     * to the caller.
     */
    public static String Seconds(String seconds) {
        int sec = Integer.parseInt(seconds);
        int hours = sec / 3600;
        int minutes = (sec % 3600) / 60;

        return String.format("%d час %d минут", hours, minutes);
    }
}
