/*
 * Keeps three lists, history, favourites and orders, each as a text file under PellaTo/Data on
 * external storage, plus one playlist file there. A list file is a run of records built by
 * JSON.Get, joined with no separator, with the newest record first. set puts a record at the
 * front, remove deletes every exact copy of a record, and check looks for an id's <i> tag. Every
 * method rebuilds the directory and file path and creates the directory if it is missing.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Datas {
    /**
     * History, Favs and Orders each keep a single-line file of <item> records under /PellaTo/Data
     * on external storage.
     */
    public static class History {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/history.khd";
        public static boolean check(String id){
            // The tags bound the match. check("5") looks for "<i>5</i>", so it does not match a
            // stored "<i>15</i>".
            if(read().contains("<i>"+id+"</i>")){
                return true;
            }else {
                return false;
            }

        }
        /**
         * Returns only the last line of the file, or "" when the file is missing. The reader is
         * closed after reading.
         */
        public static String read(){
            try {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PellaTo/Data/");
                // Even a read creates the data directory when it is missing.
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "history.khd");
                // FileReader throws FileNotFoundException when the file is missing. The catch
                // below handles it, and the method returns "".
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                String lastLine = "";
                try {
                    while ((line = br.readLine()) != null) {
                        // set and remove write no line breaks, so unless a stored value contains
                        // one, the last line is the whole content.
                        lastLine = line;
                    }
                } finally {
                    br.close();
                }
                return lastLine;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
        public static void remove(String i,String n,String l,String s) {
            // The record is rebuilt from the same four values, so a removal only happens when all
            // four match what set stored.
            String record = JSON.Get(i, n, l, s);
            // read runs before the FileWriter is opened, because opening it truncates the file.
            // String.replace removes every copy, so a record added twice disappears completely.
            String write = read().replace(record, "");
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "history.khd");
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        public static void set(String i,String n,String l,String s) {
            // There is no duplicate check, so setting the same four values twice stores two
            // copies.
            String record = JSON.Get(i,n,l,s);
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");if (!dir.exists()) {dir.mkdirs();}
                File file = new File(dir, "history.khd");
                String write;
                // The new record goes in front of the old content, which keeps the newest entry
                // first.
                if(file.exists()){write = record+read();}else{write = record;}
                // The old content is captured before this FileWriter truncates the file.
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);bw.close();
            } catch (Exception e) {
                Log.e("exsxs",e.getMessage());
            }
        }
    }
    /**
     * Same read, check, set and remove logic as History, but against favs.khd. A change to the
     * record scheme must be made in all three list classes.
     */
    public static class Favs {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/favs.khd";
        public static boolean check(String id){
            if(read().contains("<i>"+id+"</i>")){
                return true;
            }else {
                return false;
            }

        }
        public static String read(){
            try {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PellaTo/Data/");
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "favs.khd");
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                String lastLine = "";
                try {
                    while ((line = br.readLine()) != null) {
                        lastLine = line;
                    }
                } finally {
                    br.close();
                }
                return lastLine;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
        public static void remove(String i,String n,String l,String s) {
            String record = JSON.Get(i, n, l, s);
            // Values that differ in any of the four fields from what was stored leave the file
            // unchanged, though it is still rewritten.
            String write = read().replace(record, "");
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "favs.khd");
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        public static void set(String i,String n,String l,String s) {
            String record = JSON.Get(i,n,l,s);
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");if (!dir.exists()) {dir.mkdirs();}
                File file = new File(dir, "favs.khd");
                String write;
                // For a missing file the record alone is written, which is the same result as
                // prepending to the "" that read would return.
                if(file.exists()){write = record+read();}else{write = record;}
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);bw.close();
            } catch (Exception e) {
                Log.e("exsxs",e.getMessage());
            }
        }
    }
    /**
     * Same scheme as History and Favs, stored in orders.khd.
     */
    public static class Orders {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/orders.khd";
        public static boolean check(String id){
            if(read().contains("<i>"+id+"</i>")){
                return true;
            }else {
                return false;
            }

        }
        public static String read(){
            try {
                File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PellaTo/Data/");
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "orders.khd");
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                String lastLine = "";
                try {
                    while ((line = br.readLine()) != null) {
                        lastLine = line;
                    }
                } finally {
                    br.close();
                }
                return lastLine;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }
        public static void remove(String i,String n,String l,String s) {
            String record = JSON.Get(i, n, l, s);
            // Removing a record that was never stored rewrites the file with the same content.
            String write = read().replace(record, "");
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "orders.khd");
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);
                bw.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        public static void set(String i,String n,String l,String s) {
            String record = JSON.Get(i,n,l,s);
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");if (!dir.exists()) {dir.mkdirs();}
                File file = new File(dir, "orders.khd");
                String write;
                // Each call rewrites the whole file, so the time a call takes grows with the size
                // of the list.
                if(file.exists()){write = record+read();}else{write = record;}
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(write);bw.close();
            } catch (Exception e) {
                Log.e("exsxs",e.getMessage());
            }
        }
    }
    public static class Playlist {
        private static final String FILENAME = Environment.getExternalStorageDirectory() + "/PellaTo/Data/playlist.m3u";
        /**
         * Replaces the whole playlist file with content, unlike the list classes, which prepend.
         */
        public static void set(String content){
            try {
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, "playlist.m3u");
                if(file.exists()){file.delete();}
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(content);
                bw.close();
            } catch (Exception e) {
                Log.e("exsxs", e.getMessage());
            }
        }
        /**
         * Returns the path of playlist.m3u. It creates the directory but not the file, so the file
         * exists only after set has written it.
         */
        public static String Path(){
            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/PellaTo/Data/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, "playlist.m3u");
            return file.toString();
        }
    }
    private static class JSON {
        /**
         * Builds tagged text, not JSON, and inserts the values without escaping.
         * Get("7","Film","url","2") gives "<item><i>7</i><n>Film</n><l>url</l><s>2</s></item>".
         */
        private static String Get(String i,String n,String l,String s){
            return "<item>" +
                    "<i>"+i+"</i>" +
                    "<n>"+n+"</n>" +
                    "<l>"+l+"</l>" +
                    "<s>"+s+"</s>" +
                    "</item>";
        }
    }
}
