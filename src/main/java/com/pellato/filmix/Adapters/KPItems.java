/*
 * Shows one card per JSON record string in a RecyclerView, with the title_ru text, a rating, and a
 * poster whose URL is built from kinopoisk_id. onCreateViewHolder inflates a card, and
 * MyViewHolder finds the child views and attaches a click listener. onBindViewHolder fills the
 * views and stores kinopoisk_id as the card's content description. A tap reads that description
 * back and starts the Kinopoisk activity with it as the "id" extra.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Views.Others.Kinopoisk;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class KPItems extends RecyclerView.Adapter<KPItems.MyViewHolder> {
    private LayoutInflater inflater;
    private String[] data;
    private Context context;

    /**
     * A non-static inner class, so the click listener can reach the adapter's context to build and
     * start the intent.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView rating;
        public ImageView image;
        public CardView id;

        public MyViewHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.kp_grid_items_title);
            rating = view.findViewById(R.id.kp_grid_items_rating);
            image = view.findViewById(R.id.kp_grid_items_image);
            id = view.findViewById(R.id.kp_items_id);
            // The id is read from the content description of the tapped card, which
            // onBindViewHolder sets to kinopoisk_id; a card whose bind failed before that has no
            // description, and a tap on it does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CharSequence description = v.getContentDescription();
                    if (description == null) {
                        return;
                    }
                    String info = description.toString();

                    Intent intent = new Intent(context, Kinopoisk.class);
                    intent.putExtra("id", info);
                    context.startActivity(intent);

                }
            });
        }

    }

    public KPItems(Context context, String[] data) {
        // One inflater is created from the context and reused for every card.
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.data = data;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent gives the card the parent's layout params; false leaves attaching it
        // to the RecyclerView.
        View view = inflater.inflate(R.layout.adapter_kpmain, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        String _data = this.data[position];
        try {
            JSONObject elements = new JSONObject(_data);
            String title = elements.getString("title_ru");
            holder.title.setText(title);
            if (elements.has("material_data")) {
                // org.json returns a JSON null as the text "null", so a null rating shows as 0.0;
                // a record without material_data shows 0.
                String _rating = elements.getJSONObject("material_data").getString("kinopoisk_rating").replace("null", "0.0");
                holder.rating.setText(_rating);
            } else {
                holder.rating.setText("0");
            }
            // getString throws when kinopoisk_id is missing, which sends the bind to the catch
            // before the id is stored on the card.
            Picasso.with(context)
                    .load(String.format("https://st.kp.yandex.net/images/film_iphone/iphone360_%s.jpg", elements.getString("kinopoisk_id")))
                    .into(holder.image);
            holder.id.setContentDescription(elements.getString("kinopoisk_id"));
        } catch (Exception e) {
            // A bad record is logged with its raw text, and the card's rating, poster and id are
            // cleared.
            Picasso.with(context).cancelRequest(holder.image);
            holder.image.setImageDrawable(null);
            holder.rating.setText("");
            holder.id.setContentDescription(null);
            Log.e("data", _data);
            Log.e("rerr", e.getMessage() + "/");
        }
    }

    @Override
    public int getItemCount() {
        // The count is the length of the array given to the constructor; that array must not be
        // null.
        return data.length;
    }


}
