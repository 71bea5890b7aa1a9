/*
 * Binds one comment per row from four parallel arrays indexed by list position: avatar URL, user
 * name, date and text. The row count comes from the text array passed to the superclass, so the
 * other arrays must be at least as long. Rows are recycled through a ViewHolder kept in the view's
 * tag. Each avatar URL is made absolute before Picasso loads it as a circle, unless
 * Settings.DISABLE_IMAGES is on, in which case the avatar is hidden.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellato.filmix.Helpers.CircleTransform;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Comments extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] ava, user, date, text;

    public Comments(Activity context, String[] ava, String [] user, String [] date, String [] text) {
        super(context, R.layout.adapter_comments, text);
        this.context=context;
        this.ava=ava;
        this.user=user;
        this.date=date;
        this.text=text;

    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null view means a fresh row, so it is inflated and its child views are cached in a
        // holder; otherwise the holder stored in the tag is reused, which avoids repeated
        // findViewById calls.
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_comments, null, true);
            viewHolder = new Comments.ViewHolder();
            viewHolder.com_user = (TextView) view.findViewById(R.id.comment_user_name);
            viewHolder.com_date = (TextView) view.findViewById(R.id.comment_date);
            viewHolder.com_text = (TextView) view.findViewById(R.id.comment_text);
            viewHolder.com_ava = (ImageView) view.findViewById(R.id.comment_user_avatar);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (Comments.ViewHolder)view.getTag();
        }

        // Every field is set on each call because a recycled row still shows the previous item's
        // values.
        viewHolder.com_user.setText(user[position].trim());
        viewHolder.com_date.setText(date[position].trim());
        viewHolder.com_text.setText(text[position].trim());
        String ava_url = ava[position].trim();
        viewHolder.com_ava.setVisibility(View.VISIBLE);

        if (ava_url.startsWith("//")) {
            ava_url = "http:"+ava_url;
            // The avatar is made visible above, so a reused view that hid it shows it again.
            if (Settings.DISABLE_IMAGES.get(context))
                viewHolder.com_ava.setVisibility(View.GONE);
            else
                Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
        }
        else if (ava_url.startsWith("/")) {
            // A root-relative path such as /u/1.png is prefixed with the site domain from
            // Domen.GET; anything else is loaded as given.
            ava_url = Domen.GET(context)+ava_url;
            if (Settings.DISABLE_IMAGES.get(context))
                viewHolder.com_ava.setVisibility(View.GONE);
            else
                Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
        }
        else {
            if (Settings.DISABLE_IMAGES.get(context))
                viewHolder.com_ava.setVisibility(View.GONE);
            else
                Picasso.with(context).load(ava_url).error(R.drawable.null_poster).transform(new CircleTransform()).into(viewHolder.com_ava);
        }
        return view;
    }

    static class ViewHolder {

        public TextView
                com_user, com_date, com_text;
        public ImageView com_ava;
    }

}
