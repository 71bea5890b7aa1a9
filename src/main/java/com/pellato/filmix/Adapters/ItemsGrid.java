/*
 * Binds each item, given as a raw HTML fragment of a catalogue listing, to a grid cell showing
 * poster, quality, title and a status badge. getView searches the fragment for fixed markers in
 * order. The poster and quality steps cut s to the text after their match, so the later quality
 * and title searches see only what follows. Badge text and colour come from several blocks that
 * overwrite each other in turn, and each block has its own catch, so one unreadable field does not
 * stop the rest.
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

import com.pellato.filmix.Helpers.Domain;
import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class ItemsGrid extends ArrayAdapter<String> {
    private final Activity context;
    private final String[] Data;

    /**
     * Child views are cached in the cell's tag, so each inflated cell looks them up only once.
     */
    static class ViewHolder {
        public TextView grd_items_title;
        public TextView grd_items_quality;
        public ImageView grd_items_img;
        public TextView items_serial;
        public LinearLayout items_status;
    }


    public ItemsGrid(Activity context, String[] items) {
        super(context, R.layout.adapter_grid_filmix_items_lsit, items);
        this.context = context;
        this.Data = items;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.adapter_grid_filmix_items_lsit, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.grd_items_img = (ImageView) rowView.findViewById(R.id.grid_items_image);
            viewHolder.grd_items_quality = (TextView) rowView.findViewById(R.id.grid_items_quality);
            viewHolder.grd_items_title = (TextView) rowView.findViewById(R.id.grid_items_title);
            viewHolder.items_serial = (TextView) rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_status = (LinearLayout) rowView.findViewById(R.id.items_serial_status);
            rowView.setTag(viewHolder);
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        String s = Data[position];
        // Clearing the badge first keeps a recycled cell from showing the previous item's count or
        // colour when this item has none.
        holder.items_serial.setText("");
        holder.items_status.setBackgroundResource(0);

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
            // Unlike the list row, this text goes into the same badge text view, replacing any
            // count set above while keeping the colour.
            int start = s.indexOf("<span class=\"added-info\">");
            if (start>0){
                String sub = s.substring(start+"<span class=\"added-info\">".length());
                int end = sub.indexOf("<");
                String t = sub.substring(0,end).trim();
                holder.items_serial.setText(t);
            }
        } catch (Exception e){}

        try {
            // The two status icons are checked last among the badge steps, so a closed series
            // turns the badge red whatever colour the counts set. When both icons appear, the
            // airing check runs second and makes it green.
            int start = s.indexOf("<span class=\"ico\">Закрыт</span>");
            if (start>0){
                holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception e){}

        try {
            int start = s.indexOf("<span class=\"ico\">В эфире</span>");
            if (start>0){
                holder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            }
        } catch (Exception e){}

        try {
            // With no <img src=" the placeholder poster is shown and s stays whole for the searches
            // below.
            int start = s.indexOf("<img src=\"");
            if (start<0) throw new Exception();
            String sub = s.substring(start+"<img src=\"".length());
            int end = sub.indexOf("\"");
            s = sub.substring(end);
            String t = sub.substring(0,end);
            // A root-relative poster path gets the value of Domain.Get put in front of it. For
            // example, "/img/a.jpg" becomes that value followed by "/img/a.jpg".
            if (t.startsWith("/")){
                t = Domain.Get(context) + t;
            }
            if (Settings.DISABLE_IMAGES.get(context)){
                holder.grd_items_img.setVisibility(View.GONE);
            } else {
                holder.grd_items_img.setVisibility(View.VISIBLE);
                Picasso.with(context).load(t).error(R.drawable.null_poster).into(holder.grd_items_img);
            }
        } catch (Exception e){
            // Cancelling the pending Picasso load keeps an earlier request for this recycled
            // ImageView from replacing the placeholder later.
            Picasso.with(context).cancelRequest(holder.grd_items_img);
            holder.grd_items_img.setImageResource(R.drawable.null_poster);
        }
        try {
            // Resolution numbers are removed from the label, so "HD 720" shows as "HD".
            int start = s.indexOf("<div class=\"quality\">");
            if (start>0){
                String sub = s.substring(start+"<div class=\"quality\">".length());
                int end = sub.indexOf("<");
                s = sub.substring(end);
                String t = sub.substring(0,end).trim();
                holder.grd_items_quality.setText(t
                        .replace("360","")
                        .replace("480","")
                        .replace("720","")
                        .replace("1080","")
                        .replace("1440","")
                        .replace("2160","")
                        .trim()
                );
            }
        } catch (Exception e){}

        try {

            // The title is the text after the tooltip marker up to the next '<', trimmed.
            int start = s.indexOf("class=\"btn-tooltip\">");
            s = s.substring(start+"class=\"btn-tooltip\">".length());
            int end = s.indexOf("<");
            String t = s.substring(0,end);
            holder.grd_items_title.setText(t.trim());
        } catch (Exception e){}


        return rowView;
    }
}
