/*
 * RecyclerView adapter that shows search results from an array of JSON strings. For each item it
 * highlights the first occurrence of the query in the title and renders the category as HTML. It
 * also loads a thumbnail, or shows the search icon when images are disabled or fail. The query is
 * fixed in the constructor, so a new query needs a new adapter. A bad entry blanks its row and
 * cancels any pending image load.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Searcher extends RecyclerView.Adapter<Searcher.MyViewHolder> {
    private String[] data;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The query is matched against the lower-cased title, so only lower-case letters in it can
     * match letters of the title.
     */
    private CharSequence mConstraint;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView subtitle;
        public ImageView image;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_title);
            subtitle = view.findViewById(R.id.search_subtitle);
            image = view.findViewById(R.id.search_icon_1);

        }
    }

    public Searcher(Context ctx, String[] data, CharSequence ms) {
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.data = data;
        mConstraint = ms;
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final String _raw = data[position];
        try {
            JSONObject OBJ = new JSONObject(_raw);
            String title = OBJ.getString("title");
            String titleLCase = title.toLowerCase(Locale.getDefault());

            Spannable wordToSpan;
            // Some lower-casings change the string length, for example "İ" under a non-Turkish
            // locale. Then indices found in titleLCase would not line up with title, so no
            // highlight is drawn in that case.
            if (!TextUtils.isEmpty(mConstraint) && titleLCase.length() == title.length() && titleLCase.contains(mConstraint)) {
                wordToSpan = new SpannableString(title);
                // indexOf finds the first match, and the span runs from there for the query's
                // length. For the title "Matrix Reloaded" and query "rel", the match starts at 7,
                // so characters 7 to 10 ("Rel") are coloured.
                wordToSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.search_title_color)), titleLCase.indexOf(mConstraint.toString()),
                        titleLCase.indexOf(mConstraint.toString()) + mConstraint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.title.setText(wordToSpan, TextView.BufferType.SPANNABLE);
            } else {
                holder.title.setText(title);
            }
            // The category string may contain HTML, which is rendered rather than shown raw.
            holder.subtitle.setText(Html.fromHtml(OBJ.getString("cat")));
            if (!Settings.DISABLE_IMAGES.get(context)) {
                Picasso
                        .with(context)
                        .load(OBJ.getString("img"))
                        .error(R.drawable.ic_search)
                        .into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.ic_search);
            }
        } catch (Exception ex) {
            // On a bad entry, the pending image request is cancelled first. Otherwise a late image
            // from the holder's previous binding could land on this blanked row.
            Log.w("Searcher", "Cannot bind search item at " + position, ex);
            Picasso.with(context).cancelRequest(holder.image);
            holder.title.setText("");
            holder.subtitle.setText("");
            holder.image.setImageResource(R.drawable.ic_search);
        }
    }




    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated against the parent so its layout params apply, while attachment is
        // left to the RecyclerView.
        View view = inflater.inflate(R.layout.search_suggestions_adapter, parent, false);
        return new MyViewHolder(view);
    }
}
