/*
 * Binds comments, each given as one JSON string, to rows of a comments list. getView reuses a
 * recycled row through the ViewHolder in its tag, then parses the string at the row's position and
 * fills the name, the date, the text rendered from HTML and an avatar that Picasso loads and crops
 * to a circle.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Helpers.CircleTransform;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Comments extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] data;

    /**
     * Keeps the row's child views in the row tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        public TextView com_user;
        public TextView com_text;
        public TextView com_date;
        public ImageView com_ava;
    }

    public Comments(Activity context, String[] data) {
        super(context, R.layout.adapter_comments, data);
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_comments, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.com_user= (TextView) rowView.findViewById(R.id.comment_user_name);
            viewHolder.com_date = (TextView) rowView.findViewById(R.id.comment_date);
            viewHolder.com_text = (TextView) rowView.findViewById(R.id.comment_text);
            viewHolder.com_ava = (ImageView) rowView.findViewById(R.id.comment_user_avatar);
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String s = data[position];
        // If a string fails to parse or lacks one of date, name, text or avatar, binding stops at
        // that key and the exception is dropped. Fields set before that key keep their new values.
        try {
            JSONObject jsonObject = new JSONObject(s);
            holder.com_date.setText(jsonObject.getString("date"));
            holder.com_user.setText(jsonObject.getString("name"));
            holder.com_text.setText(Html.fromHtml(jsonObject.getString("text")));
            Picasso.with(context).load(jsonObject.getString("avatar")).transform(new CircleTransform()).into(holder.com_ava);
        } catch (Exception e) {}

        return rowView;
    }
}
