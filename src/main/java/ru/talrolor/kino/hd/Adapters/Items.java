/*
 * Turns each raw HTML listing fragment into a list row showing genre, description, quality, poster
 * and title, and stores the item's link in the link layout's content description. getView walks
 * the fragment forward with indexOf and substring, each step cutting from the previous remainder.
 * The markers must therefore appear in the order em, noindex, span, link anchor, image src. Rows
 * are recycled through a ViewHolder kept in the view's tag, and all six fields are rewritten both
 * on success and on a missing marker.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.talrolor.kino.hd.Helpers.Domen;
import ru.talrolor.kino.hd.R;

/**
 * Adapter whose items are raw HTML fragments, cut apart by fixed markers; a missing marker makes
 * indexOf return -1 and substring throw, and the row is shown blank.
 */
public class Items extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] Data;

    public Items(Activity context, String[] Data) {
        super(context, R.layout.adapter_items, Data);
        this.context=context;
        this.Data=Data;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_items, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_desc = (TextView) view.findViewById(R.id.item_description);
            viewHolder.items_genres = (TextView) view.findViewById(R.id.item_genres);
            viewHolder.items_title = (TextView) view.findViewById(R.id.item_title);
            viewHolder.items_quality = (TextView) view.findViewById(R.id.item_qualty);
            viewHolder.items_img = (ImageView) view.findViewById(R.id.item_poster);
            viewHolder.items_uri = (LinearLayout) view.findViewById(R.id.item_link);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String item = Data[position];

        // Cut genre, description, quality, link, poster and title out of the item's HTML in order

        try {
        // The genre is the text between the first <em> and the next </em> with tags stripped; the
        // remainder starts at </em>.
        String description_sub = item.substring(item.indexOf("<em>"));
        int DESCRIPTION_SUB = description_sub.indexOf("</em>");
        String after_genre = description_sub.substring(DESCRIPTION_SUB);
        String genre = description_sub.substring(0, DESCRIPTION_SUB).replaceAll("<[^>]+>","").trim();
        viewHolder.items_genres.setText(genre);

        String description_end = "</noindex>";
        String desc_body = after_genre.substring(after_genre.indexOf("<noindex>"));
        String after_description;
        // Drops the 9-character <noindex> tag; the description runs up to </noindex>, and the
        // remainder starts there.
        desc_body = desc_body.substring(9);
        int DESC_BODY = desc_body.indexOf(description_end);
        after_description = desc_body.substring(DESC_BODY);
        desc_body = desc_body.substring(0, DESC_BODY);
        viewHolder.items_desc.setText(desc_body.trim());

        String quality_end = "</span>";
        // Quality is everything from </noindex> up to the first </span>, with tags and the
        // *PROPER* mark removed; an empty result shows as NRIP.
        int QUA = after_description.indexOf(quality_end);
        String Quality, after_quality = after_description.substring(QUA);
        Quality = after_description.substring(0, QUA);
        Quality = Quality.replaceAll("<[^>]+>","");
        Quality = Quality.replace("*PROPER*","");
        Quality = Quality.trim();
        if (Quality.equals("")) Quality = "NRIP";
        viewHolder.items_quality.setText(Quality);

        String link_header = "<a href=\"http://";
        int LINK_HEADER = after_quality.indexOf(link_header);
        after_quality = after_quality.substring(LINK_HEADER);
        after_quality = after_quality.substring(9);
        String link_end = "\"";
        int LINK_BODY_SUB = after_quality.indexOf(link_end);
        String link_sub = after_quality.substring(LINK_BODY_SUB);
        String link_body = after_quality.substring(0, LINK_BODY_SUB);
        link_body = link_body.trim();

        viewHolder.items_uri.setContentDescription(link_body);

        String img_link_end = "\"";
        String img_header = "src=\"";

        String img_body = link_sub.substring(link_sub.indexOf(img_header));
        // The poster URL runs from after src=" to the next quote; a path beginning with / gets the
        // site domain prefixed.
        img_body = img_body.substring(img_header.length());

        int IMG_BODY_SUB = img_body.indexOf(img_link_end);
        String img_sub_sub = img_body.substring(IMG_BODY_SUB);
        String img_link_footer = img_body.substring(0,IMG_BODY_SUB);
        if (img_link_footer.startsWith("/")) {
            img_link_footer = Domen.GET(context)+img_link_footer;
        }

        Picasso.with(context).load(img_link_footer).error(R.drawable.null_poster).into(viewHolder.items_img);

        String mat_src = "\">";
        int MAT_SRC = img_sub_sub.indexOf(mat_src);
        String title_sub = img_sub_sub.substring(MAT_SRC);
        // The title sits between the quote that closes src and the next ">, minus 7 leading
        // characters. For example, " alt="Film"> gives Film.
        title_sub = img_sub_sub.substring(0, MAT_SRC).substring(7).trim();
        viewHolder.items_title.setText(title_sub.trim());
        } catch (IndexOutOfBoundsException e) {
            // The item's HTML lacks an expected marker; the row is shown blank.
            viewHolder.items_genres.setText("");
            viewHolder.items_desc.setText("");
            viewHolder.items_quality.setText("");
            viewHolder.items_title.setText("");
            viewHolder.items_uri.setContentDescription(null);
            // Cancels any Picasso load still pending for this recycled ImageView so it cannot
            // replace the placeholder poster later.
            Picasso.with(context).cancelRequest(viewHolder.items_img);
            viewHolder.items_img.setImageResource(R.drawable.null_poster);
        }

        return view;
    }

    static class ViewHolder {

        public TextView
                items_desc,
                items_title, items_quality, items_genres;
        public ImageView items_img;
        public LinearLayout items_uri;
    }

}
