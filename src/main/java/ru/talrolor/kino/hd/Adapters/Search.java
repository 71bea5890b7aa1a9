/*
 * Turns each raw HTML search result into a row with a title and a poster, and stores a link in the
 * link layout's content description. getView first resets the row to blank. It then cuts the
 * fragment apart with indexOf and substring, starting at the main-sliders-bg marker. Any exception
 * stops parsing, so fields set before the failing step stay and later ones remain blank.
 */
package ru.talrolor.kino.hd.Adapters;

import android.app.Activity;
import android.net.Uri;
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

public class Search extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] Data;

    public Search(Activity context, String[] Data) {
        super(context, R.layout.adapter_search, Data);
        this.context=context;
        this.Data=Data;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_search, null, true);
            viewHolder = new ViewHolder();
            viewHolder.items_title = (TextView) view.findViewById(R.id.search_title);
            viewHolder.items_img = (ImageView) view.findViewById(R.id.search_poster);
            viewHolder.items_uri = (LinearLayout) view.findViewById(R.id.search_link);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String item = Data[position];

        String search_start = "main-sliders-bg";
        String link_start_header = "http";
        String link_end = "\"";
        String img_start = "src=";
        String img_link_start = "src=\"";
        String img_link_end = "\"";

        // Malformed items are shown blank
        viewHolder.items_title.setText("");
        viewHolder.items_uri.setContentDescription(null);
        // Cancelling first stops a pending load from the row's previous item from landing on the
        // placeholder set next.
        Picasso.with(context).cancelRequest(viewHolder.items_img);
        viewHolder.items_img.setImageResource(R.drawable.null_poster);
        try {
            // Any parse step that throws leaves the row with the blank values set above.
            item = item.substring(item.indexOf(search_start));

            // The link runs from the first http after the marker up to the next quote.
            String link = item.substring(item.indexOf(link_start_header));
            int LINK_SUB=link.indexOf(link_end);
            link = link.substring(0, LINK_SUB);
            viewHolder.items_uri.setContentDescription(link);

            // Restarts at that same http and skips to its closing quote. The text after the
            // following src=" up to the next quote becomes the poster URL.
            String img = item.substring(item.indexOf(link_start_header)).substring(LINK_SUB);
            img = img.substring(img.indexOf(img_start));
            img = img.substring(img_link_start.length());
            int IMG_SUB=img.indexOf(img_link_end);
            String img_link = img.substring(0, IMG_SUB);
            if (img_link.startsWith("/")) {
                img_link = Domen.GET(context)+img_link;
            }
            Picasso.with(context).load(Uri.parse(img_link)).error(R.drawable.null_poster).into(viewHolder.items_img);

            // Starting from the quote that closes src, drops 2 characters and then 5 more, and
            // reads up to the next quote. For example, " alt="Film" gives Film.
            String title = img.substring(IMG_SUB).substring(img_link_end.length()+"\"".length()).substring(5);
            title = title.substring(0, title.indexOf(img_link_end));
            viewHolder.items_title.setText(title);

        }
        catch (Exception ignored) {

        }
        return view;
    }

    static class ViewHolder {

        public TextView
                items_title;
        public ImageView items_img;
        public LinearLayout items_uri;
    }

}
