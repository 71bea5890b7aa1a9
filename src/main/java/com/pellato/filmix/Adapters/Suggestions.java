/*
 * ArrayAdapter that shows search suggestions from an array of JSON strings in a list-style widget.
 * Each row highlights the first occurrence of the query in its title and renders the category as
 * HTML. It also loads a thumbnail or shows the search icon. Rows are recycled through a ViewHolder
 * kept as the view's tag. Parsing errors are logged, and the row's text and image are cleared so
 * stale content from another position is not shown.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Suggestions extends ArrayAdapter<String> {
    private String[] data;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The query to highlight is set only in the constructor. Because it is compared with the
     * lower-cased title, upper-case letters in it never match.
     */
    private CharSequence mConstraint;


     public Suggestions(Context ctx, String[] data, CharSequence ms) {
        super(ctx, R.layout.search_suggestions_adapter, data);
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.data = data;
        mConstraint = ms;
    }

    @Override
    @NonNull
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.search_suggestions_adapter, null, true);
            viewHolder.title = view.findViewById(R.id.search_title);
            viewHolder.subtitle = view.findViewById(R.id.search_subtitle);
            viewHolder.image = view.findViewById(R.id.search_icon_1);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final String _raw = data[position];
        try {
            JSONObject OBJ = new JSONObject(_raw);

            String title = OBJ.getString("title");
            String titleLCase = title.toLowerCase(Locale.getDefault());

            Spannable wordToSpan;
            // The highlight is skipped when lower-casing changed the title's length, because the
            // computed indices would then point into the wrong characters.
            if (!TextUtils.isEmpty(mConstraint) && titleLCase.length() == title.length() && titleLCase.contains(mConstraint)) {
                wordToSpan = new SpannableString(title);
               // The span covers the first match only. For "Dune" and the query "un", indexOf
               // gives 1, so characters 1 to 3 ("un") are coloured.
               wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_title_color)), titleLCase.indexOf(mConstraint.toString()),
                        titleLCase.indexOf(mConstraint.toString()) + mConstraint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.title.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else {
                viewHolder.title.setText(title);
            }

            // The category is shown as rendered HTML.
            viewHolder.subtitle.setText(Html.fromHtml(OBJ.getString("cat")));
            if (!Settings.DISABLE_IMAGES.get(context)) {
                // Picasso replaces any pending request on this ImageView and shows the search icon
                // if the download fails.
                Picasso
                        .with(context)
                        .load(OBJ.getString("img"))
                        .error(R.drawable.ic_search)
                        .into(viewHolder.image);
                // Both image branches return early; the final return is reached only when parsing
                // throws, after the recycled content has been cleared.
                return view;
            } else {
                viewHolder.image.setImageResource(R.drawable.ic_search);
                return view;
            }
        } catch (Exception ex) {
            Log.w("Suggestions", "Unable to show suggestion at " + position, ex);
            viewHolder.title.setText("");
            viewHolder.subtitle.setText("");
            // Cancelling keeps an in-flight image from an earlier position from replacing the
            // placeholder set next.
            Picasso.with(context).cancelRequest(viewHolder.image);
            viewHolder.image.setImageResource(R.drawable.ic_search);
        }
        return view;
    }

    /**
     * Caches the title, subtitle and icon views of one suggestion row.
     */
    static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;
    }
}
