/*
 * Persists playback positions, viewing lists, a last-opened link, watched-episode marks and
 * notification records in one SQLite database file under the external storage directory, using
 * only static methods grouped in nested classes. Every method opens the database itself, creates
 * the table it needs if it is missing, runs its queries, then closes the cursor and the database,
 * so no connection is kept between calls and the methods can be called in any order. Writes follow
 * one pattern: look for rows with the same id, then either delete them and insert a fresh row
 * inside a transaction, or insert directly. Exceptions raised by the database work are caught
 * inside each method and leave a default result (0, false, an empty string or null), some with a
 * log entry and some silently.
 */
package ru.talrolor.kino.hd.Helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No fields are kept in memory; the database file is the only shared state, so a value written by
 * one method is what the next reading method sees for the same table.
 */
public class Sql {
    /**
     * Stores val as the position for id in the positions table. Both arguments go through
     * String.valueOf, so a null id or val is saved as the text "null". Get parses the stored text
     * as an int, so val needs to hold decimal digits, for example "125000", for Get to return
     * anything other than 0.
     */
    public static void Work(String id, String val) {
        try{
            // Builds the PellaTo/DataBase folder path on external storage and creates any missing
            // folders, so the database file opened below has a folder to be created in; the
            // boolean from mkdirs is ignored, and a failure shows up as an exception from the open
            // call, caught at the end.
            File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
            if(!f.exists())
                f.mkdirs();
            // Opens a new connection with no cursor factory, creating the file on first use; it is
            // closed again at the end of the try block.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

            // Creating the table on every call lets Work and Get run in either order on a fresh
            // install; on an existing file the statement changes nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");

            // Only the number of matching rows is used, to choose between replacing and a plain
            // insert.
            Cursor srs = db.rawQuery("SELECT id FROM positions WHERE id=?", new String[]{String.valueOf(id)});
            if (srs.getCount() > 0) {
                // Delete and insert share one transaction: if the insert throws, endTransaction
                // runs without setTransactionSuccessful and the delete is rolled back, so the old
                // position stays.
                db.beginTransaction();
                try {
                    // Removes every row with this id, so duplicates from earlier writes collapse
                    // into the single row inserted next.
                    db.execSQL("DELETE FROM positions WHERE id=?;", new Object[]{String.valueOf(id)});

                    db.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(val)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // No row exists for this id yet, so one insert is enough and no transaction is
                // opened.
                db.execSQL("INSERT INTO positions VALUES(?,?);", new Object[]{String.valueOf(id), String.valueOf(val)});
            }

            srs.close();
            db.close();
        }
        catch(Exception ex){
            Log.e("err", "Position save failed", ex);
        }
    }

    /**
     * Returns the stored position for id as an Integer, or 0 when there is no row, when the stored
     * text is not a valid int, or when the database cannot be opened; a stored 0 and a missing
     * entry therefore look the same to callers.
     */
    public static Integer Get(String id) {
        Integer result = 0;

        try{
            File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
            if(!f.exists())
                f.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

            db.execSQL("CREATE TABLE IF NOT EXISTS positions(id VARCHAR,position VARCHAR);");

            Cursor res = db.rawQuery("SELECT position FROM positions WHERE id=?", new String[]{String.valueOf(id)});
            // Only the first matching row is read. A stored "125000" gives 125000; "12.5" or
            // "null" makes parseInt throw NumberFormatException, which the catch below turns into
            // the default 0.
            if(res.getCount()> 0) { res.moveToFirst(); result = Integer.parseInt(res.getString(0)); }

            res.close();
            db.close();
        }
        catch(Exception ex){
            Log.e("err", ex.getMessage());
        }

        return result;
    }

    /**
     * Groups the user's lists; each nested class works on its own table in the shared database
     * file and repeats the same open, create, query and close sequence.
     */
    public static class Profile {
        /**
         * Keeps a watch history in the history table, one row per id, holding title, link,
         * description, poster, genres, a save time in seconds, season, episode and service.
         */
        public static class History {
            /**
             * Returns true when at least one history row has this ID; false when none does, or
             * when opening or querying throws, because the empty catch leaves the default.
             */
            public static boolean exists(String ID) {
                boolean result = false;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    // The table is created here too, so exists can be the first history call on a
                    // fresh install.
                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        result = true;
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Adds or replaces the history entry for ID and stamps it with the current time.
             * Parameter order differs from column order: title goes into name, Description into
             * descr, and Poster into poster after link, as the insert lists them. Every value
             * passes through String.valueOf, so null arguments are stored as the text "null".
             */
            public static void set(String ID, String link, String Poster, String Genres, String Description, String title, String Season, String Episode, String Service) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(ID)});

                    // Whole seconds since the Unix epoch, cut down by integer division: 1234567 ms
                    // gives 1234. It is stored as text and json() does not return it.
                    long time_stamp = System.currentTimeMillis() / 1000;
                    // An existing entry is deleted and inserted again instead of updated in place,
                    // so it gets a new row; json() reads rows from the last one back, which lists
                    // a re-saved entry first when rows come back in insertion order.
                    if (srs.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(ID)});

                            // Values are given in column order: id, name, link, descr, poster,
                            // genres, timestamp, season, episode, service.
                            db.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres), String.valueOf(time_stamp), String.valueOf(Season), String.valueOf(Episode), String.valueOf(Service)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        // First save of this ID: the same ten values are inserted without a
                        // transaction.
                        db.execSQL("INSERT INTO history VALUES(?,?,?,?,?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres), String.valueOf(time_stamp), String.valueOf(Season), String.valueOf(Episode), String.valueOf(Service)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {
                    Log.e("ex", "History save failed", ex);
                }
            }

            /**
             * Empties the history table. The count query only decides whether the DELETE runs, so
             * an already empty table is left alone, and creating the table first lets clear work
             * on a fresh install.
             */
            public static void clear() {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT * FROM history;", null);

                    // Any row at all triggers deletion of every row; there is no per-id filter
                    // here.
                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM history;");
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Deletes every history row with this ID; an unknown ID changes nothing. Errors are
             * swallowed without logging, so a caller cannot tell a missing row from a failure.
             */
            public static void remove(String ID) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM history WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM history WHERE id=?;", new Object[]{String.valueOf(ID)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Turns each history row into a JSON object string with keys id, name, link, poster,
             * desc and genres, in reverse cursor order. Returns null rather than an empty array
             * when the table has no rows or an exception occurs, which the annotation marks;
             * callers must check for null before iterating. The timestamp, season, episode and
             * service columns are left out.
             */
            @Nullable
            public static String[] json() {
                String[] arr = null;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS history(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR,timestamp VARCHAR,season VARCHAR,episode VARCAHR,service VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM history", null);
                    // On an empty cursor this leaves the position before the first row, so the
                    // loop below never runs and arr stays null. With rows A, B, C in cursor order
                    // it lands on C, and the loop yields C, B, A.
                    res.moveToLast();

                    // newest entries first
                    ArrayList<String> arrList = new ArrayList<>();
                    // The loop ends once moveToPrevious steps past the first row.
                    while(!res.isBeforeFirst())
                    {
                        JSONObject itm = new JSONObject();
                        try {
                            itm.put("id", res.getString(res.getColumnIndex("id")));
                            itm.put("name", res.getString(res.getColumnIndex("name")));
                            itm.put("link", res.getString(res.getColumnIndex("link")));
                            itm.put("poster", res.getString(res.getColumnIndex("poster")));
                            // The column descr is published under the key desc. Line feeds are
                            // removed before trimming, so "Line one\nline two " becomes "Line
                            // oneline two"; only a carriage return at either end is trimmed away,
                            // one inside the text stays.
                            itm.put("desc", res.getString(res.getColumnIndex("descr")).replace("\n", "").trim());
                            itm.put("genres", res.getString(res.getColumnIndex("genres")));

                            arrList.add(itm.toString());
                            // The cursor moves back only after the object for the current row has
                            // been added to the list.
                            res.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // An empty list keeps arr at null instead of producing a zero-length array.
                    if (arrList.size() > 0) {
                        arr = arrList.toArray(new String[arrList.size()]);
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {
                    // The catch covers opening, querying and reading; when it runs, arr is
                    // returned as it was, which is usually null.
                    Log.e("ex", ex.getMessage());
                }

                return arr;
            }
        }

        /**
         * Same operations as History on the favourites table, with six columns and no timestamp,
         * season, episode or service.
         */
        public static class Favourites {
            /**
             * True when at least one favourites row has this ID; false on no match or on any
             * caught error.
             */
            public static boolean exists(String ID) {
                boolean result = false;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    // The six-column schema must match the six placeholders used by set.
                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        result = true;
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Adds or replaces the favourite for ID: existing rows with this ID are deleted and
             * one new row inserted inside a transaction, so a failed insert rolls the delete back.
             * title is stored as name and Description as descr, and null arguments become the text
             * "null".
             */
            public static void set(String ID, String link, String Poster, String Genres, String Description, String title) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(ID)});

                            // Column order is id, name, link, descr, poster, genres, which is not
                            // the parameter order.
                            db.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        db.execSQL("INSERT INTO favourites VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {
                    // Unlike most methods here, a failure is logged with the exception, under the
                    // tag "ex".
                    Log.e("ex", "Favourite save failed", ex);
                }
            }

            /**
             * Deletes every favourite; the preceding count only skips the DELETE when the table is
             * already empty. Errors are swallowed without logging.
             */
            public static void clear() {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT * FROM favourites", null);

                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM favourites;");
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Deletes every favourites row with this ID; an unknown ID or any error leaves the
             * table as it was.
             */
            public static void remove(String ID) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM favourites WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM favourites WHERE id=?;", new Object[]{String.valueOf(ID)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Same conversion as History.json over the favourites table: one JSON string per row
             * with keys id, name, link, poster, desc and genres, last cursor row first, and null
             * instead of an empty array when there are no rows or the read fails.
             */
            @Nullable
            public static String[] json() {
                String[] arr = null;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS favourites(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM favourites", null);
                    // Starting at the last row and stepping back reverses the cursor order; an
                    // empty cursor stays before the first row, so nothing is added.
                    res.moveToLast();

                    ArrayList<String> arrList = new ArrayList<>();
                    while(!res.isBeforeFirst())
                    {
                        JSONObject itm = new JSONObject();
                        try {
                            itm.put("id", res.getString(res.getColumnIndex("id")));
                            itm.put("name", res.getString(res.getColumnIndex("name")));
                            itm.put("link", res.getString(res.getColumnIndex("link")));
                            itm.put("poster", res.getString(res.getColumnIndex("poster")));
                            // As in History.json, line feeds are removed and the ends trimmed
                            // before the text goes under the key desc.
                            itm.put("desc", res.getString(res.getColumnIndex("descr")).replace("\n", "").trim());
                            itm.put("genres", res.getString(res.getColumnIndex("genres")));

                            arrList.add(itm.toString());
                            res.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (arrList.size() > 0) {
                        arr = arrList.toArray(new String[arrList.size()]);
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {
                    Log.e("ex", ex.getMessage());
                }

                return arr;
            }
        }

        /**
         * Same six-column structure and methods as Favourites, kept in a separate nextlist table,
         * so one item can be in both lists at once.
         */
        public static class NextList {
            /**
             * True when at least one nextlist row has this ID; false on no match or any caught
             * error.
             */
            public static boolean exists(String ID) {
                boolean result = false;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        result = true;
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Adds or replaces the nextlist entry for ID with delete-then-insert in a transaction;
             * unlike Favourites.set, a failure here is not logged.
             */
            public static void set(String ID, String link, String Poster, String Genres, String Description, String title) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(ID)});

                            db.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        db.execSQL("INSERT INTO nextlist VALUES(?,?,?,?,?,?);", new Object[]{String.valueOf(ID), String.valueOf(title), String.valueOf(link), String.valueOf(Description), String.valueOf(Poster), String.valueOf(Genres)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Deletes every nextlist row with this ID; an unknown ID changes nothing and errors
             * are swallowed.
             */
            public static void remove(String ID) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM nextlist WHERE id=?", new String[]{String.valueOf(ID)});
                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM nextlist WHERE id=?;", new Object[]{String.valueOf(ID)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Empties the nextlist table when it holds any row.
             */
            public static void clear() {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT * FROM nextlist;", null);

                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM nextlist;");
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Returns the nextlist rows as JSON strings with keys id, name, link, poster, desc and
             * genres, last row first, or null when the table is empty or the read fails.
             */
            @Nullable
            public static String[] json() {
                String[] arr = null;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS nextlist(id VARCHAR,name VARCHAR,link VARCHAR,descr VARCHAR,poster VARCHAR,genres VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM nextlist", null);
                    res.moveToLast();

                    ArrayList<String> arrList = new ArrayList<>();
                    while(!res.isBeforeFirst())
                    {
                        JSONObject itm = new JSONObject();
                        try {
                            itm.put("id", res.getString(res.getColumnIndex("id")));
                            itm.put("name", res.getString(res.getColumnIndex("name")));
                            itm.put("link", res.getString(res.getColumnIndex("link")));
                            itm.put("poster", res.getString(res.getColumnIndex("poster")));
                            // Line feeds are removed from the description and its ends trimmed,
                            // matching the other list exports.
                            itm.put("desc", res.getString(res.getColumnIndex("descr")).replace("\n", "").trim());
                            itm.put("genres", res.getString(res.getColumnIndex("genres")));

                            arrList.add(itm.toString());
                            res.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (arrList.size() > 0) {
                        arr = arrList.toArray(new String[arrList.size()]);
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {
                    Log.e("ex", ex.getMessage());
                }

                return arr;
            }
        }

        /**
         * Keeps one remembered link in the one-column last_item table; set keeps the table at a
         * single row and get reads it back.
         */
        public static class LastItem {
            /**
             * Returns the stored link, or an empty string when nothing has been saved yet or the
             * read fails. If the table holds several rows, the first one the cursor returns is
             * used.
             */
            public static String get() {
                String result = "";

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM last_item", null);

                    // Without this check moveToFirst would fail on an empty table and getString
                    // would throw, which the catch would also turn into the empty string.
                    if (res.getCount() > 0) {
                        res.moveToFirst();
                        result = res.getString(res.getColumnIndex("link"));
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Replaces whatever is stored with link. All rows are deleted and the new one inserted
             * in a transaction, so a failed insert keeps the previous link. A null link is stored
             * as the text "null", which get would then return.
             */
            public static void set(String link) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS last_item(link VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM last_item", null);

                    if (res.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            // No WHERE clause, because the table is meant to hold only the latest
                            // link.
                            db.execSQL("DELETE FROM last_item;");

                            db.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        // Empty table: the first link is inserted directly.
                        db.execSQL("INSERT INTO last_item VALUES(?);", new Object[]{String.valueOf(link)});
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Records which episodes of a title have been marked, as one text row per FILM_ID holding
     * joined tokens such as "s1e2;s1e3;".
     */
    public static class Seasons {
        /**
         * Returns true when the token for SEASON and EPISODE appears in the stored data for
         * FILM_ID. The leading s and trailing semicolon keep tokens from matching inside others:
         * looking for "s1e1;" in "s1e11;s11e1;" finds nothing. An unknown FILM_ID or any error
         * gives false.
         */
        public static boolean get(String FILM_ID,String SEASON,String EPISODE) {
            boolean result = false;

            // For SEASON "2" and EPISODE "5" this is "s2e5;". Values are used as given, so "02"
            // and "2" produce different tokens and do not match each other.
            String FULL = "s"+SEASON+"e"+EPISODE+";";
            try {
                File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                if(!f.exists())
                    f.mkdirs();
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                db.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");

                Cursor srs = db.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(FILM_ID)});

                // Only the first row for the id is read; set keeps one row per id by replacing it.
                if (srs.getCount() > 0) {
                    srs.moveToFirst();

                    String data = srs.getString(srs.getColumnIndex("data"));
                    if (data.contains(FULL)) {
                        result = true;
                    }
                }

                srs.close();
                db.close();
            } catch (Exception ex) {

            }

            return result;
        }

        /**
         * Appends the token for SEASON and EPISODE to the stored data of FILM_ID, creating the row
         * on first use. The token is not looked for first, so marking the same episode twice
         * stores it twice; get still answers true, and the text only grows.
         */
        public static void set(String FILM_ID,String SEASON,String EPISODE) {
            String FULL = "s"+SEASON+"e"+EPISODE+";";
            try {
                File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                if(!f.exists())
                    f.mkdirs();
                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                db.execSQL("CREATE TABLE IF NOT EXISTS seasons(id VARCHAR,data VARCHAR);");

                Cursor srs = db.rawQuery("SELECT * FROM seasons WHERE id=?;", new String[]{String.valueOf(FILM_ID)});

                if (srs.getCount() > 0) {
                    srs.moveToFirst();

                    // Existing "s1e1;" plus the new token "s1e2;" gives "s1e1;s1e2;".
                    String data = srs.getString(srs.getColumnIndex("data")) + FULL;

                    // The row is replaced rather than updated, inside a transaction, so a failed
                    // insert keeps the old text instead of losing all marks for the title.
                    db.beginTransaction();
                    try {
                        db.execSQL("DELETE FROM seasons WHERE id=?;", new Object[]{String.valueOf(FILM_ID)});

                        db.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(FILM_ID), data});
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                else {
                    // First mark for this id: the row starts with just this token.
                    db.execSQL("INSERT INTO seasons VALUES(?,?);", new Object[]{String.valueOf(FILM_ID), FULL});
                }

                srs.close();
                db.close();
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Groups the two notification tables: a set of ids in notification_ids and a list of series
     * notifications in notifications.
     */
    public static class Notification {
        /**
         * Keeps Integer ids as text in notification_ids; Exists checks membership and Add makes
         * sure an id is present.
         */
        public static class SeeingMovies {
            /**
             * The Integer is turned into text before matching, so 42 is looked up as "42" and a
             * null id as "null". Any error gives false.
             */
            public static boolean Exists(Integer id) {
                boolean result = false;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notification_ids(id VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM notification_ids WHERE id=?", new String[]{String.valueOf(id)});

                    if (srs.getCount() > 0) {
                        result = true;
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Makes sure the id is stored. When it is already there, its rows are deleted and the
             * same value inserted again in one transaction, leaving a single row; otherwise it is
             * inserted once.
             */
            public static void Add(Integer id) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notification_ids(id VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM notification_ids WHERE id=?", new String[]{String.valueOf(id)});

                    if (srs.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM notification_ids WHERE id=?;", new Object[]{String.valueOf(id)});
                            db.execSQL("INSERT INTO notification_ids VALUES(?);", new Object[]{String.valueOf(id)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    }
                    else {
                        db.execSQL("INSERT INTO notification_ids VALUES(?);", new Object[]{String.valueOf(id)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }
        }

        /**
         * Stores one notification per id in the seven-column notifications table and returns them
         * as JSON strings.
         */
        public static class Serials {
            /**
             * True when at least one notifications row has this id; false on no match or any
             * caught error.
             */
            public static boolean exists(String id) {
                boolean result = false;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});
                    if (srs.getCount() > 0) {
                        result = true;
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }

                return result;
            }

            /**
             * Adds or replaces the notification for id. Parameters arrive as id, link, name, but
             * the insert writes id, name, link to follow the column order, then season, episode,
             * datetime and sid. datetime is stored exactly as passed; nothing here parses or
             * compares it.
             */
            public static void set(String id,String link,String name,String season,String episode,String datetime,String sid) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});

                    // An existing notification for this id is deleted and reinserted in one
                    // transaction, so a failed insert leaves the previous values.
                    if (srs.getCount() > 0) {
                        db.beginTransaction();
                        try {
                            db.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(id)});

                            db.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(name), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(datetime), String.valueOf(sid)});
                            db.setTransactionSuccessful();
                        } finally {
                            db.endTransaction();
                        }
                    } else {
                        db.execSQL("INSERT INTO notifications VALUES(?,?,?,?,?,?,?);", new Object[]{String.valueOf(id), String.valueOf(name), String.valueOf(link), String.valueOf(season), String.valueOf(episode), String.valueOf(datetime), String.valueOf(sid)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Deletes every notification with this id; an unknown id changes nothing and errors
             * are swallowed.
             */
            public static void remove(String id) {
                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");

                    Cursor srs = db.rawQuery("SELECT id FROM notifications WHERE id=?", new String[]{String.valueOf(id)});
                    if (srs.getCount() > 0) {
                        db.execSQL("DELETE FROM notifications WHERE id=?;", new Object[]{String.valueOf(id)});
                    }

                    srs.close();
                    db.close();
                } catch (Exception ex) {

                }
            }

            /**
             * Returns every notification as a JSON string with all seven columns as keys, last
             * cursor row first, or null when the table is empty or the read fails.
             */
            @Nullable
            public static String[] json() {
                String[] arr = null;

                try {
                    File f = new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/");
                    if(!f.exists())
                        f.mkdirs();
                    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(Environment.getExternalStorageDirectory().getPath()+"/PellaTo/DataBase/pellato.db"), null);

                    db.execSQL("CREATE TABLE IF NOT EXISTS notifications(id VARCHAR,name VARCHAR,link VARCHAR,season VARCHAR,episode VARCHAR,datetime VARCHAR,sid VARCHAR);");

                    Cursor res = db.rawQuery("SELECT * FROM notifications", null);
                    // An empty cursor stays before the first row, so the loop is skipped and null
                    // is returned.
                    res.moveToLast();

                    ArrayList<String> arrList = new ArrayList<>();
                    while(!res.isBeforeFirst())
                    {
                        JSONObject itm = new JSONObject();
                        try {
                            itm.put("id", res.getString(res.getColumnIndex("id")));
                            itm.put("name", res.getString(res.getColumnIndex("name")));
                            itm.put("link", res.getString(res.getColumnIndex("link")));
                            itm.put("season", res.getString(res.getColumnIndex("season")));
                            // Only the episode value is trimmed; the other columns are copied as
                            // stored.
                            itm.put("episode", res.getString(res.getColumnIndex("episode")).trim());
                            itm.put("datetime", res.getString(res.getColumnIndex("datetime")));
                            itm.put("sid", res.getString(res.getColumnIndex("sid")));

                            arrList.add(itm.toString());
                            res.moveToPrevious();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only a non-empty list becomes an array, so callers get null for no
                    // notifications.
                    if (arrList.size() > 0) {
                        arr = arrList.toArray(new String[arrList.size()]);
                    }

                    res.close();
                    db.close();
                } catch (Exception ex) {
                    Log.e("ex", ex.getMessage());
                }

                return arr;
            }
        }
    }
}
