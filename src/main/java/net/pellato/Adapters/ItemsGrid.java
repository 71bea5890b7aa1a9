/*
 * Fills grid cells from HTML fragments, pulling the poster URL, title and quality out by fixed
 * text markers. getView inflates a cell only when no recycled view is offered, and keeps its three
 * child views in a ViewHolder tag. Each field is parsed in its own try, and a failure shows an
 * empty value or the placeholder poster instead of the cell's earlier content.
 */
package net.pellato.Adapters;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.R;

public class ItemsGrid extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] Data;

    public ItemsGrid(Activity context, String[] DataA) {
        super(context, R.layout.adapter_grid_items_lsit, DataA);
        this.context = context;
        this.Data = DataA;

    }

    static class ViewHolder {
        public TextView grd_items_title;
        public TextView grd_items_quality;
        public ImageView grd_items_img;


    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // reuse views
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_grid_items_lsit, null, true);
            // configure view holder
            holder = new ViewHolder();
            holder.grd_items_img = (ImageView) view.findViewById(R.id.grid_items_image);
            holder.grd_items_quality = (TextView) view.findViewById(R.id.grid_items_quality);
            holder.grd_items_title = (TextView) view.findViewById(R.id.grid_items_title);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        String data = Data[position];

        try {
            // 10 is the length of <img src=", and the URL ends at the next double quote.
            String imgurl = data.substring(data.indexOf("<img src=\"") + 10);
            imgurl = imgurl.substring(0, imgurl.indexOf("\""));
            Picasso.with(context).load(Uri.parse(imgurl)).error(R.drawable.null_poster).into(holder.grd_items_img);
        } catch (Exception e) {
            // Cancelling keeps an earlier request for this recycled image view from replacing the
            // placeholder when it finishes.
            Picasso.with(context).cancelRequest(holder.grd_items_img);
            holder.grd_items_img.setImageResource(R.drawable.null_poster);
        }
        try {
            String desc = data.substring(data.indexOf("class=\"title\">"));
            desc = desc.substring(desc.indexOf("<span>") + 6);
            desc = desc.substring(0, desc.indexOf("</span>")).trim();
            // Collapses the title to one line: newlines go, and runs of two or more whitespace
            // characters become a single space.
            desc = desc.replace("\n", "").replaceAll("[\\s]{2,}", " ");
            holder.grd_items_title.setText(desc);
        } catch (Exception e) {
            holder.grd_items_title.setText("");
        }

        try {
            // 13 skips li link-cat">, so li link-cat">720p</li> yields 720p.
            String quality = data.substring(data.indexOf("li link-cat\">")).substring(13);
            quality = quality.substring(0, quality.indexOf("<"));
            holder.grd_items_quality.setText(quality);
        } catch (Exception e) {
            holder.grd_items_quality.setText("");

        }


        return view;

    }
}
