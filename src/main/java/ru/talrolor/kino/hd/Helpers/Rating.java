/*
 * Downloads a page as text off the main thread and passes the text, or "err" on any failure, to
 * the delegate on the main thread. The delegate must be assigned before execute, because
 * onPostExecute calls it unconditionally.
 */
package ru.talrolor.kino.hd.Helpers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

public class Rating extends AsyncTask<String, Void, String> {
    private Exception exception;
    public AsyncResponse delegate = null;

    protected void onPreExecute() {
    }

    protected String doInBackground(String... urls) {
        try {
            URL url = new URL(urls[0]);
            // The bytes are decoded as windows-1251 whatever the server declares.
            InputStreamReader streamReader = new InputStreamReader(url.openStream(), "windows-1251");
            BufferedReader reader = new BufferedReader(streamReader);
            try {
                StringBuilder html = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a "\n", so a non-empty result ends with one.
                    html.append(line + "\n");
                }
                return html.toString();
            } finally {
                streamReader.close();
                reader.close();
            }
        } catch (Exception e) {
            this.exception = e;
            return "err";
        }
    }

    protected void onPostExecute(String result) {
        delegate.processFinish(result);
    }
}
