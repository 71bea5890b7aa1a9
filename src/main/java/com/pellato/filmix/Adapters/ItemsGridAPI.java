/*
 * Binds each item, given as a JSON object string from the API, to a grid cell showing title,
 * poster, quality and a badge. For a series whose serial_stats status is "1", the badge shows the
 * latest episode on green. In every other case it shows the rating, red when the rating is
 * negative. A string that does not parse as JSON leaves the cell's views unchanged, because the
 * exception is dropped.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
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

public class ItemsGridAPI extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    /**
     * Holds the same child views as the HTML grid adapter, cached in the cell's tag.
     */
    static class ViewHolder {
        public TextView grd_items_title;
        public TextView grd_items_quality;
        public ImageView grd_items_img;
        public TextView items_serial;
        public LinearLayout items_status;
    }

    public ItemsGridAPI(Activity context, String[] items) {
        super(context, R.layout.adapter_grid_filmix_items_lsit, items);
        this.context = context;
        this.Data = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_grid_filmix_items_lsit, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.grd_items_img = (ImageView) rowView.findViewById(R.id.grid_items_image);
            viewHolder.grd_items_quality = (TextView) rowView.findViewById(R.id.grid_items_quality);
            viewHolder.grd_items_title = (TextView) rowView.findViewById(R.id.grid_items_title);
            viewHolder.items_serial = (TextView) rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String s = Data[position];

        try {
            // A missing field binds as empty, so no view keeps the previous item's value.
            JSONObject object = new JSONObject(s);
            holder.grd_items_title.setText(object.optString("title"));
            Picasso.with(context).load(object.optString("poster", null)).error(R.drawable.null_poster).into(holder.grd_items_img);
            holder.grd_items_quality.setText(object.optString("quality"));

            // isNull is true both for a missing serial_stats key and for a JSON null, so either
            // case falls through to the rating badge.
            if (!object.isNull("serial_stats")) {
                if (object.getJSONObject("serial_stats").optString("status").equals("1")){
                    holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
                    JSONObject lastEpisode = object.optJSONObject("last_episode");
                    if (lastEpisode != null && lastEpisode.has("episode")){
                        // Episode and season fill the label in that order, so episode 5 of season
                        // 2 gives "5 серия (x2)". Without an episode key, the badge text is
                        // cleared while the background stays green.
                        String text = String.format("%s серия (x%s)",lastEpisode.optString("episode"),lastEpisode.optString("season"));
                        holder.items_serial.setText(text);
                    } else {
                        holder.items_serial.setText("");
                    }
                } else {

                    // A series not at status "1" gets the same badge as a non-series item: the
                    // rating text, red only when it starts with a minus sign. For example, "-3" is
                    // red and "12" is green.
                    String rating = object.optString("rating");
                    holder.items_serial.setText(rating);
                    if (rating.startsWith("-")){
                        holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
                    } else {
                        holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
                    }
                }

            } else {
                String rating = object.optString("rating");
                holder.items_serial.setText(rating);
                if (rating.startsWith("-")){
                    holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
                } else {
                    holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
                }
            }

        } catch (Exception e){}

        return rowView;
    }
}
