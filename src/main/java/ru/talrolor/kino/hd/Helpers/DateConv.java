/*
 * Replaces each -MM- month segment with a Russian month name between spaces, so "2017-03-05"
 * becomes "2017 Марта 05". A string with no such segment comes back unchanged.
 */
package ru.talrolor.kino.hd.Helpers;

public class DateConv {
    public static String Convert(String date){
        return date.replace("-01-", " Января ")
                .replace("-02-"," Февраля ")
                .replace("-03-"," Марта ")
                .replace("-04-"," Апреля ")
                .replace("-05-"," Мая ")
                .replace("-06-"," Июня ")
                .replace("-07-"," Июля ")
                .replace("-08-"," Августа ")
                .replace("-09-"," Сентября ")
                .replace("-10-"," Октября ")
                .replace("-11-"," Ноября ")
                .replace("-12-"," Декабря ");
    }
}
