/*
 * Shows one grid cell per JSON record string: the title_ru text, the rating from material_data in
 * the quality badge, and a poster whose URL is built from kinopoisk_id. getView inflates a cell
 * only when no recycled view is given, and keeps its child views in a ViewHolder tag. Each bind
 * clears both texts, then parses the record and fills them, and it always hides the series views.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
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

public class KPList extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    public KPList(Activity context, String[] objects) {
        super(context, R.layout.adapter_grid_filmix_items_lsit, objects);
        this.context = context;
        this.Data = objects;
    }

    static class ViewHolder {
        public TextView grd_items_title;
        public TextView grd_items_quality;
        public TextView items_serial;
        public ImageView grd_items_img;
        public LinearLayout items_status;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        final KPList.ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_grid_filmix_items_lsit, null, true);
            // configure view holder
            viewHolder = new KPList.ViewHolder();
            viewHolder.grd_items_img = rowView.findViewById(R.id.grid_items_image);
            viewHolder.grd_items_quality = rowView.findViewById(R.id.grid_items_quality);
            viewHolder.grd_items_title = rowView.findViewById(R.id.grid_items_title);
            viewHolder.items_serial = rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = rowView.findViewById(R.id.items_serial_status);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (KPList.ViewHolder) rowView.getTag();
        }
        String _data = Data[position];
        // Cleared before parsing, so a record that fails shows empty texts rather than the
        // recycled cell's earlier values.
        viewHolder.grd_items_title.setText("");
        viewHolder.grd_items_quality.setText("");
        try {
            JSONObject elements = new JSONObject(_data);
            String title = elements.getString("title_ru");
            viewHolder.grd_items_title.setText(title);
            if (elements.has("material_data")) {
                // A JSON null rating prints as "null" and shows as 0.0; a record without
                // material_data shows 0.
                String _rating = elements.getJSONObject("material_data").getString("kinopoisk_rating").replace("null", "0.0");
                viewHolder.grd_items_quality.setText(_rating);
            } else {
                viewHolder.grd_items_quality.setText("0");
            }
            // getString throws when kinopoisk_id is missing, so no load starts and the catch
            // clears the image.
            Picasso.with(context)
                    .load(String.format("https://st.kp.yandex.net/images/film_iphone/iphone360_%s.jpg", elements.getString("kinopoisk_id")))
                    .into(viewHolder.grd_items_img);
            // The series views are hidden on every bind, also when the record fails to parse.
            viewHolder.items_serial.setVisibility(View.GONE);
            viewHolder.items_status.setVisibility(View.GONE);


        } catch (Exception e) {
            // The raw record and the message are logged; the pending load is cancelled before the
            // image is cleared, so an older request cannot put the previous poster back.
            Log.e("data", _data);
            Log.e("rerr", e.getMessage() + "/");
            Picasso.with(context).cancelRequest(viewHolder.grd_items_img);
            viewHolder.grd_items_img.setImageDrawable(null);
            viewHolder.items_serial.setVisibility(View.GONE);
            viewHolder.items_status.setVisibility(View.GONE);
        }

        return rowView;
    }

}
