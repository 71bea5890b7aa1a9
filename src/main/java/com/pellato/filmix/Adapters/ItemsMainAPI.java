/*
 * Fills the same row layout and view ids as the HTML adapter, but from one JSON object string per
 * row. getView inflates a row only when no recycled view is given, and caches its child views in a
 * ViewHolder tag. Each bind first resets the texts and the poster, then parses the object and
 * copies its fields into the views, while Picasso loads the poster URL asynchronously. The genre
 * and vote views are never set by this adapter.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class ItemsMainAPI extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    public ItemsMainAPI(Activity context, String[] objects) {
        super(context, R.layout.adapter_filmix_items, objects);
        this.context = context;
        this.Data = objects;
    }

    static class ViewHolder {
        public TextView items_actors;
        public TextView items_translate;
        public TextView items_year;
        public TextView items_genres;
        public TextView items_title;
        public TextView items_quality;
        public TextView items_donw;
        public TextView items_up;
        public TextView items_serial;
        public TextView items_serial_status;
        public ImageView items_img;
        public LinearLayout items_status;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        final ItemsMainAPI.ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);
            // configure view holder
            viewHolder = new ItemsMainAPI.ViewHolder();
            viewHolder.items_actors = rowView.findViewById(R.id.item_actors);
            viewHolder.items_translate = rowView.findViewById(R.id.item_translate);
            viewHolder.items_year = rowView.findViewById(R.id.item_year);
            viewHolder.items_genres = rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = rowView.findViewById(R.id.item_qualty);
            viewHolder.items_donw = rowView.findViewById(R.id.filmix_items_list_down);
            viewHolder.items_up = rowView.findViewById(R.id.filmix_items_list_up);
            viewHolder.items_img = rowView.findViewById(R.id.item_poster);
            viewHolder.items_serial = rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_serial_status = rowView.findViewById(R.id.item_serial_status);
            viewHolder.items_status = rowView.findViewById(R.id.items_serial_status);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ItemsMainAPI.ViewHolder) rowView.getTag();
        }
        // Загрузка постоянных данных
        String data = Data[position];
        // One try covers the whole row; fields are cleared first, so the first missing key leaves
        // every later field blank.
        viewHolder.items_title.setText("");
        viewHolder.items_actors.setText("");
        viewHolder.items_quality.setText("");
        viewHolder.items_year.setText("");
        viewHolder.items_serial.setText("");
        viewHolder.items_serial_status.setText("");
        viewHolder.items_translate.setText("");
        // Cancelling the pending request keeps a load started for the row's earlier item from
        // replacing the placeholder.
        Picasso.with(context).cancelRequest(viewHolder.items_img);
        viewHolder.items_img.setImageResource(R.drawable.null_poster);
        try {
            // JSONObject throws for text that is not an object, and getString throws for a missing
            // key; a non-string value comes back as text, e.g. a numeric year 2010 gives '2010'.
            JSONObject obj = new JSONObject(data);
            String poster = obj.getString("poster");
            viewHolder.items_title.setText(obj.getString("title"));
            // The actors array is turned into its JSON text and stripped of brackets and quotes,
            // with a space after each comma, so ["A","B"] becomes 'A, B'; Html.fromHtml then turns
            // any HTML entities in the names into plain characters.
            viewHolder.items_actors.setText(Html.fromHtml(obj.getJSONArray("actors").toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ")).toString());
            viewHolder.items_quality.setText(obj.getString("quality"));
            viewHolder.items_year.setText(String.format("Год: %s", obj.getString("year")));
            Picasso.with(context)
                    .load(poster)
                    .error(R.drawable.null_poster)
                    .into(viewHolder.items_img);
            // A leading minus on the rating selects the red background, anything else green.
            String rating = obj.getString("rating");
            viewHolder.items_serial.setText(rating);
            if (rating.startsWith("-")) {
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            } else {
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
            // getJSONObject throws when last_episode is missing or is not an object, which ends
            // the bind here; with an episode key the format string shows season then episode, e.g.
            // 2 and 5, and the translation view gets the episode's translation.
            if (obj.getJSONObject("last_episode").has("episode")) {
                viewHolder.items_serial_status.setText(String.format("%s - Сезон, %s - Серия", obj.getJSONObject("last_episode").getString("season"), obj.getJSONObject("last_episode").getString("episode")));
                viewHolder.items_translate.setText(obj.getJSONObject("last_episode").getString("translation"));
            } else {
                viewHolder.items_serial_status.setText("");
                viewHolder.items_translate.setText("");
            }
            // isNull is true both for a missing key and for a JSON null; only status "2" replaces
            // the episode line with the stats comment, and any other status leaves the episode
            // line in place.
            if (!obj.isNull("serial_stats")) {
                if (obj.getJSONObject("serial_stats").getString("status").equals("2")) {
                    viewHolder.items_serial_status.setText(obj.getJSONObject("serial_stats").getString("comment"));
                }
            }
        } catch (Exception e) {
            // Logs the position and the exception; views set before the failing call keep their
            // new values.
            Log.w("ItemsMainAPI", "Cannot read item " + position, e);
        }
        return rowView;
    }

}
