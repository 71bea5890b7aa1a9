/*
 * Shows torrent search results as list rows, each row given as a JSON string with title, size,
 * seeds, leachers and server keys, the format that Json.Get builds. getView reuses recycled rows
 * through a ViewHolder stored as the view's tag, so the five findViewById lookups happen once per
 * inflated view. The row's JSON is parsed again on every call.
 */
package ru.veldetra.lib.torrents.Adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Torrents extends ArrayAdapter<String> {

    private final Activity context;
    /**
     * The same array is passed to the superclass, and getView reads rows from here by position.
     */
    private final String[] Data;

    public Torrents(Activity context, String[] rows) {

        super(context, R.layout.adapter_search_torrent, rows);

        this.context = context;
        this.Data = rows;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            // With a null parent the attach flag has no effect, so the row view comes back
            // unattached, which is what the list expects.
            convertView = context.getLayoutInflater().inflate(R.layout.adapter_search_torrent, null, true);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.torrent_title);
            holder.size = (TextView) convertView.findViewById(R.id.torrent_size);
            holder.seeds = (TextView) convertView.findViewById(R.id.torrent_seeds);
            holder.leachers = (TextView) convertView.findViewById(R.id.torrent_leachers);
            holder.server = (TextView) convertView.findViewById(R.id.torrent_server);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String Item = Data[position];

        try {
            // A parse error or a missing key is swallowed. The setText calls run in order, so
            // fields after the failing key keep the text a recycled row last showed.
            JSONObject torrent = new JSONObject(Item);

            holder.leachers.setText(torrent.getString("leachers"));
            holder.seeds.setText(torrent.getString("seeds"));
            holder.size.setText(torrent.getString("size"));
            // The apostrophe entity is replaced before the ampersand one, so "&amp;#039;" becomes
            // "&#039;" and shows literally.
            holder.title.setText(torrent.getString("title")
                    .replace("&#039;", "'")
                    .replace("&amp;", "&"));
            holder.server.setText(torrent.getString("server"));

        } catch (Exception e) {}

        return convertView;
    }

    static class ViewHolder {

        public TextView title;
        public TextView size;
        public TextView seeds;
        public TextView leachers;
        public TextView server;
    }
}
