/*
 * Fills the shared list row layout from one JSON record string per row: the title_ru text, the
 * year with countries, a rating, genres, actors, and a poster whose URL is built from
 * kinopoisk_id. getView inflates and caches the child views on first use, hides the series, status
 * and translation views, then reads the record and its material_data object. If any read fails,
 * the catch clears the texts, hides the genres and removes the poster.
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

public class KPListItems extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    public KPListItems(Activity context, String[] objects) {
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
        final KPListItems.ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);
            // configure view holder
            viewHolder = new KPListItems.ViewHolder();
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
            viewHolder = (KPListItems.ViewHolder) rowView.getTag();
        }
        String _data = Data[position];
        try {
            // The filmix-only fields are hidden before parsing, so they stay hidden after an error.
            viewHolder.items_serial.setVisibility(View.GONE);
            viewHolder.items_serial_status.setVisibility(View.GONE);
            viewHolder.items_status.setVisibility(View.GONE);
            viewHolder.items_translate.setVisibility(View.GONE);
            JSONObject elements = new JSONObject(_data);
            String title = elements.getString("title_ru");
            viewHolder.items_title.setText(title);
            viewHolder.items_year.setText("");
            if (elements.has("year")) {
                // A JSON null year prints as "null" and is shown as 2018.
                String year = elements.getString("year").replace("null", "2018");
                // The year is cleared first, so a recycled row does not keep the year of the
                // item it showed before.
                viewHolder.items_year.setText(String.format("Год: %s", year));
            }
            viewHolder.items_actors.setText("");
            JSONObject material;
            if (elements.has("material_data")) {
                material = elements.getJSONObject("material_data");
                // A null rating shows as 0.0, and a record without material_data shows 0.
                String _rating = elements.getJSONObject("material_data").getString("kinopoisk_rating").replace("null", "0.0");
                viewHolder.items_quality.setText(_rating);
                // Genres hide their view when missing; actors and the year line with countries
                // are cleared beforehand.
                if (material.has("genres")) {
                    // The genre array is turned into its JSON text with brackets and quotes
                    // removed and a space after each comma, so ["drama","crime"] shows as 'drama,
                    // crime'.
                    viewHolder.items_genres.setText(material.getJSONArray("genres").toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", "));
                    viewHolder.items_genres.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.items_genres.setVisibility(View.GONE);
                }
                if (material.has("actors")) {
                    viewHolder.items_actors.setText(material.getJSONArray("actors").toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", "));
                }
                if (material.has("countries")) {
                    // Adds the countries to the year text already set, e.g. the year label with
                    // 1999 and ["USA","UK"] gives the label, then '1999, USA, UK'.
                    viewHolder.items_year.setText(String.format("%s, %s", viewHolder.items_year.getText(), material.getJSONArray("countries").toString().replace("[", "").replace("]", "").replace("\"", "").replace(",", ", ")));
                }
            } else {
                viewHolder.items_quality.setText("0");

            }
            // getString throws when kinopoisk_id is missing, which moves the bind into the catch.
            Picasso.with(context)
                    .load(String.format("https://st.kp.yandex.net/images/film_iphone/iphone360_%s.jpg", elements.getString("kinopoisk_id")))
                    .into(viewHolder.items_img);
        } catch (Exception e) {
            // Resets every text that a recycled row could still hold from its earlier item; the
            // series views stay hidden from the start of the try.
            viewHolder.items_title.setText("");
            viewHolder.items_year.setText("");
            viewHolder.items_actors.setText("");
            viewHolder.items_genres.setVisibility(View.GONE);
            viewHolder.items_quality.setText("");
            Picasso.with(context).cancelRequest(viewHolder.items_img);
            viewHolder.items_img.setImageDrawable(null);

            // Appending "/" means a null message is still logged, as "null/".
            Log.e("res", e.getMessage() + "/");
        }

        return rowView;
    }

}
