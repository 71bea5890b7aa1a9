/*
 * Turns each item, given as a raw HTML fragment of a catalogue listing, into a list row. The row
 * shows poster, title, genres, year, translation, quality, actors, vote counts and series status.
 * getView finds each field by searching for a fixed marker and taking the text up to the next '<'
 * or quote. Many steps cut s down to the text after their match, so each later search sees only
 * what follows the earlier field, and the order of the blocks must match the order of the fields
 * in the markup. Each block catches its own exception, so one unreadable field is skipped while
 * the others still bind.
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

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Items extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    /**
     * Holds the row's child views and is stored in the row tag, so the lookups happen once per
     * inflated row.
     */
    static class ViewHolder {
        public TextView items_title;
        public TextView items_genres;
        public TextView items_actors;
        public TextView items_year;
        public TextView items_translate;
        public TextView items_quality;
        public LinearLayout items_status;

        public TextView items_donw;
        public TextView items_up;
        public TextView items_serial;
        public TextView items_serial_status;

        public ImageView items_img;
    }

    /**
     * The same array goes to ArrayAdapter, which uses it for the row count, and is kept here for
     * getView to index by position.
     */
    public Items(Activity context, String[] items) {
        super(context, R.layout.adapter_filmix_items, items);
        this.context = context;
        this.Data = items;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.items_actors = (TextView) rowView.findViewById(R.id.item_actors);
            viewHolder.items_translate= (TextView) rowView.findViewById(R.id.item_translate);
            viewHolder.items_year = (TextView) rowView.findViewById(R.id.item_year);
            viewHolder.items_genres = (TextView) rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = (TextView) rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = (TextView) rowView.findViewById(R.id.item_qualty);

            viewHolder.items_donw = (TextView) rowView.findViewById(R.id.filmix_items_list_down);
            viewHolder.items_up = (TextView) rowView.findViewById(R.id.filmix_items_list_up);


            viewHolder.items_img = (ImageView) rowView.findViewById(R.id.item_poster);

            viewHolder.items_serial = (TextView) rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);

            viewHolder.items_serial_status = (TextView) rowView.findViewById(R.id.item_serial_status);

            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String s = Data[position];
        // A recycled row may still show the previous item's series badge. Its text, background and
        // status label are cleared before the optional markers below set them again.
        holder.items_serial.setText("");
        holder.items_status.setBackgroundResource(0);
        holder.items_serial_status.setText("");

        try {
            // A match counts only when it lies past index 0. The text up to the next '<' becomes
            // the badge text, shown on a green background.
            int start = s.indexOf("<span class=\"count green\">");
            if (start>0){
                String sub = s.substring(start+"<span class=\"count green\">".length());
                int end = sub.indexOf("<");
                String t = sub.substring(0,end).trim();
                holder.items_serial.setText(t);
                holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
        } catch (Exception e){}

        try {
            // When both markers are present, the red block runs second, so its text and red
            // background replace the green ones.
            int start = s.indexOf("<span class=\"count red\">");
            if (start>0){
                String sub = s.substring(start+"<span class=\"count red\">".length());
                int end = sub.indexOf("<");
                String t = sub.substring(0,end).trim();
                holder.items_serial.setText(t);
                holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception e){}

        try {
            // The season label goes to its own view, with Сезон in any of its three casings
            // shortened to S. For example, "2 Сезон" becomes "2 S".
            int start = s.indexOf("<span class=\"added-info\">");
            if (start>0){
                String sub = s.substring(start+"<span class=\"added-info\">".length());
                int end = sub.indexOf("<");
                String t = sub.substring(0,end).trim()
                        .replace("Сезон","S")
                        .replace("СЕЗОН","S")
                        .replace("сезон","S");
                holder.items_serial_status.setText(t);
            }
        } catch (Exception e){}

        try {
            s.indexOf("<span class=\"ico\">Закрыт</span>");
        } catch (Exception e){}

        try {
            s.indexOf("<span class=\"ico\">В эфире</span>");
        } catch (Exception e){}

        try {
            // From here on, a successful match replaces s with the text after the value, so the
            // next searches start past this field. When the positive-vote marker is missing, the
            // view shows the zero string and s stays whole.
            int start = s.indexOf("rateinf ratePos\">");
            if (start>0){
                String sub = s.substring(start+"rateinf ratePos\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end);
                holder.items_up.setText(t);
            } else {
                holder.items_up.setText(R.string.zero);
            }
        } catch (Exception e){}

        try {
            // Negative votes use the same cut as the positive votes, starting from wherever s was
            // left by that step.
            int start = s.indexOf("rateinf rateNeg\">");
            if (start>0){
                String sub = s.substring(start+"rateinf rateNeg\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end);
                holder.items_donw.setText(t);
            } else {
                holder.items_donw.setText(R.string.zero);
            }
        } catch (Exception e){}

        try {
            // Without <img src=" s is kept whole and the placeholder poster is shown.
            int start = s.indexOf("<img src=\"");
            if (start<0) throw new Exception();
            // The URL is everything up to the closing quote and is passed to Picasso unchanged. s
            // is cut to start at that quote.
            String sub = s.substring(start+"<img src=\"".length());
            int end = sub.indexOf("\"");
            s = sub.substring(end);
            String t = sub.substring(0,end);
            // A hidden poster is made visible again once images are enabled.
            if (Settings.DISABLE_IMAGES.get(context)){
                holder.items_img.setVisibility(View.GONE);
            } else {
                holder.items_img.setVisibility(View.VISIBLE);
                Picasso.with(context).load(t).error(R.drawable.null_poster).into(holder.items_img);
            }
        } catch (Exception e){
            // Cancelling the pending Picasso load keeps an earlier request for this recycled
            // ImageView from replacing the placeholder later.
            Picasso.with(context).cancelRequest(holder.items_img);
            holder.items_img.setImageResource(R.drawable.null_poster);
        }
        try {
            // Resolution numbers are removed from the quality label, so "WEBRip 1080" shows as
            // "WEBRip". With no quality marker after the poster, the non_rip string is shown
            // instead.
            int start = s.indexOf("<div class=\"quality\">");
            if (start>0){
                String sub = s.substring(start+"<div class=\"quality\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end).trim();
                holder.items_quality.setText(t
                        .replace("360","")
                        .replace("480","")
                        .replace("720","")
                        .replace("1080","")
                        .replace("1440","")
                        .replace("2160","")
                        .trim()
                );
            } else {
                holder.items_quality.setText(R.string.non_rip);
            }
        } catch (Exception e){}

        try {
            // The title is the trimmed link text that follows the tooltip marker.
            int start = s.indexOf("class=\"btn-tooltip\">");
            if (start>0){
                String sub = s.substring(start+"class=\"btn-tooltip\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end);
                holder.items_title.setText(t.trim());
                holder.items_title.setVisibility(View.VISIBLE);
            } else {
                // Views hidden in the else branches are set back to VISIBLE when the item has
                // the field.
                holder.items_title.setVisibility(View.GONE);
            }
        } catch (Exception e){}

        try {
            // Genres come from the genre item-content span. Without it, the alternativeHeadline
            // meta content fills the same view, and that fallback leaves s uncut for the year
            // search.
            int start = s.indexOf("Жанр:</span><span class=\"item-content\">");
            if (start>0){
                String sub = s.substring(start+"Жанр:</span><span class=\"item-content\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end);
                holder.items_genres.setText(t.trim());
                holder.items_genres.setVisibility(View.VISIBLE);
            } else {
                int start2 = s.indexOf("itemprop=\"alternativeHeadline\" content=\"");
                if (start2 > 0){
                    String sub2 = s.substring(start2+"itemprop=\"alternativeHeadline\" content=\"".length());
                    int end2 = sub2.indexOf("\"");
                    String t2 = sub2.substring(0,end2);
                    holder.items_genres.setText(t2.trim());
                    holder.items_genres.setVisibility(View.VISIBLE);
                } else {
                    holder.items_genres.setVisibility(View.GONE);
                }
            }
        } catch (Exception e){}

        try {
            // The year anchor's attributes are skipped up to its first '>', and the link text is
            // shown with the Год: prefix.
            int start = s.indexOf("<a itemprop=\"copyrightYear\"");
            if (start>0){
                String sub = s.substring(start+"<a itemprop=\"copyrightYear\"".length());
                sub = sub.substring(sub.indexOf(">")+1);
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = "Год: " + sub.substring(0,end);
                holder.items_year.setText(t);
                holder.items_year.setVisibility(View.VISIBLE);
            } else {
                holder.items_year.setVisibility(View.GONE);
            }
        } catch (Exception e){}

        try {
            // Translation follows the same pattern as genres but has no fallback.
            int start = s.indexOf("Перевод:</span><span class=\"item-content\">");
            if (start>0){
                String sub = s.substring(start+"Перевод:</span><span class=\"item-content\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end);
                holder.items_translate.setText(t.trim());
                holder.items_translate.setVisibility(View.VISIBLE);
            } else {
                holder.items_translate.setVisibility(View.GONE);
            }
        } catch (Exception e){}

        try {
            // Collects every actor link left in s. 17 is the length of the itemprop="actor">
            // marker, and each name is followed by ", ", so two actors A and B give "A, B, ".
            String actors = "";
            while (s.contains("itemprop=\"actor\">")){
                s = s.substring(s.indexOf("itemprop=\"actor\">")+17);
                int end = s.indexOf("<");
                actors = actors + s.substring(0, end).trim() + ", ";
                s = s.substring(end);
            }
            holder.items_actors.setText(actors);
        } catch (Exception e){}

        return rowView;
    }


}
