/*
 * Turns an array of JSON strings into notification rows for a list view, with one entry per row.
 * Each getView call parses its entry and fills the row with an HTML-rendered title, a date and an
 * icon chosen by the entry's "type". Inflated rows keep a ViewHolder as their tag, so recycled
 * rows skip the findViewById lookups. If parsing fails, the error is logged. Fields already set
 * keep their new values, and the rest keep what the recycled row last showed.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class Notifications extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] data;

     public Notifications(Activity context, String[] data) {
        super(context, R.layout.adapter_notifications, data);
        this.context =context;
        this.data = data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_notifications, null, true);
            viewHolder.title = view.findViewById(R.id.notification_items_title);
            viewHolder.date = view.findViewById(R.id.notification_items_date);
            viewHolder.icon = view.findViewById(R.id.notification_items_icon);
            // The layout's own icon is captured once per inflated row. A recycled row that last
            // showed the like icon can then be put back to it.
            viewHolder.defaultIcon = viewHolder.icon.getDrawable();
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String _raw = data[position];
        try {
            JSONObject OBJ = new JSONObject(_raw);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // "&lt;" and "&gt;" are turned back into angle brackets before HTML parsing.
                // Escaped markup such as "&lt;b&gt;New&lt;/b&gt;" then renders as bold "New"
                // rather than as literal tags. API 24+ uses the flags overload, and older devices
                // use the single-argument form.
                viewHolder.title.setText(Html.fromHtml(OBJ.getString("title").replace("&lt;", "<").replace("&gt;", ">"), Html.FROM_HTML_MODE_LEGACY));
            } else {
                viewHolder.title.setText(Html.fromHtml(OBJ.getString("title").replace("&lt;", "<").replace("&gt;", ">")));
            }
            viewHolder.date.setText(OBJ.getString("date"));

            // Only "comm_like" sets an icon; other types show the layout default.
            switch (OBJ.getString("type")) {
                case "comm_like":
                    viewHolder.icon.setImageResource(R.drawable.ic_like);
                    break;
                default:
                    // The reset is needed because a recycled view may still hold the like icon
                    // from another position.
                    viewHolder.icon.setImageDrawable(viewHolder.defaultIcon);
                    break;
            }
        } catch (Exception ex) {
            Log.e("adapter", ex.getMessage());
        }
        return view;
    }
    /**
     * Caches the three child views and the row's original icon drawable for reuse across bindings.
     */
    static class ViewHolder {
        public TextView title;
        public TextView date;
        public ImageView icon;
        public Drawable defaultIcon;
    }
}
