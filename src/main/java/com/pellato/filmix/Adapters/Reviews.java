/*
 * Turns an array of JSON strings into review rows for a list view. Each row shows the author,
 * date, title, the author's review count, the review body rendered as HTML, and an optional round
 * avatar. Inflated rows carry a ViewHolder tag, so recycling avoids repeated view lookups. The
 * avatar is loaded through Picasso unless the image setting disables it, and then it is removed
 * from the layout. Parse errors are logged, and the row keeps whatever content it had.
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
import android.widget.TextView;

import com.pellato.filmix.Helpers.CircleTransform;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Reviews extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] data;

     public Reviews(Activity context, String[] data) {
        super(context, R.layout.adapter_reviews, data);
        this.context =context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_reviews, null, true);
            viewHolder.user = view.findViewById(R.id.review_user_name);
            viewHolder.date = view.findViewById(R.id.review_date);
            viewHolder.text = view.findViewById(R.id.review_text);
            viewHolder.title = view.findViewById(R.id.review_title);
            viewHolder.count = view.findViewById(R.id.user_reviews_count);
            // The avatar ImageView is the only field whose visibility changes per binding, so it
            // is reset in both branches below.
            viewHolder.ava = view.findViewById(R.id.review_user_avatar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String _raw = data[position];
        try {
            JSONObject OBJ = new JSONObject(_raw);
            viewHolder.date.setText(OBJ.getString("date"));
            // Only the review body is treated as HTML; the other fields are shown as plain text.
            viewHolder.text.setText(Html.fromHtml(OBJ.getString("text")));
            viewHolder.title.setText(OBJ.getString("title"));
            viewHolder.user.setText(OBJ.getString("user"));
            // getString yields text even for numeric JSON values. This means setText receives a
            // CharSequence rather than an int, which would be taken as a string resource id.
            viewHolder.count.setText(OBJ.getString("count"));

            // A recycled row that hid its avatar shows it again here, since the load branch sets it
            // visible.
            if (!Settings.DISABLE_IMAGES.get(context)) {
                viewHolder.ava.setVisibility(View.VISIBLE);
                Picasso
                        .with(context)
                        .load(OBJ.getString("ava"))
                        .transform(new CircleTransform())
                        .error(R.drawable.noavatar)
                        .into(viewHolder.ava);
            } else {
                viewHolder.ava.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("adapter", ex.getMessage());
        }



        return view;
    }
    /**
     * Holds the six child views of one review row.
     */
    static class ViewHolder {
        public TextView user;
        public TextView date;
        public TextView text;
        public TextView title;
        public TextView count;
        public ImageView ava;
    }
}
