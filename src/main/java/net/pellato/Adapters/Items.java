/*
 * Turns each entry, a fragment of HTML markup, into a list row by cutting text out between fixed
 * markers with indexOf and substring. getView reuses recycled rows through a ViewHolder tag. It
 * then extracts the poster URL, title, quality, description and genres in separate try blocks, so
 * a field that fails to parse is blanked while the others still show. Each catch sets an empty
 * value or the placeholder image, which also clears what a recycled row showed before.
 */
package net.pellato.Adapters;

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

import ru.talrolor.kino.hd.R;

public class Items extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] Data;

    public Items(Activity context, String[] DataA) {
        super(context, R.layout.adapter_items, DataA);
        this.context = context;
        this.Data = DataA;

    }

    static class ViewHolder {
        public TextView items_desc;
        public TextView items_genres;
        public TextView items_title;
        public TextView items_quality;
        public ImageView items_img;
        public LinearLayout items_uri;


    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // reuse views
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(R.layout.adapter_items, null, true);
            // configure view holder
            holder = new ViewHolder();
            holder.items_desc = (TextView) view.findViewById(R.id.item_description);
            holder.items_genres = (TextView) view.findViewById(R.id.item_genres);
            holder.items_title = (TextView) view.findViewById(R.id.item_title);
            holder.items_quality = (TextView) view.findViewById(R.id.item_qualty);
            holder.items_img = (ImageView) view.findViewById(R.id.item_poster);
            holder.items_uri = (LinearLayout) view.findViewById(R.id.item_link);
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        String data = Data[position];
        try {
            // The offset 10 is the length of <img src=", so the cut starts at the URL, and the
            // next line ends it at the closing quote; <img src="p.jpg" alt=""> yields p.jpg.
            String imgurl = data.substring(data.indexOf("<img src=\"") + 10);
            imgurl = imgurl.substring(0, imgurl.indexOf("\""));
            Picasso.with(context).load(Uri.parse(imgurl)).error(R.drawable.null_poster).into(holder.items_img);
        } catch (Exception e) {
            Picasso.with(context).cancelRequest(holder.items_img);
            holder.items_img.setImageResource(R.drawable.null_poster);
        }
        try {
            // If the title marker is absent, indexOf gives -1 and substring throws, which sends
            // control to the catch. The offset 6 skips <span>.
            String desc = data.substring(data.indexOf("class=\"title\">"));
            desc = desc.substring(desc.indexOf("<span>") + 6);
            desc = desc.substring(0, desc.indexOf("</span>")).trim();
            // Newlines are removed and any run of two or more whitespace characters becomes one
            // space, so a title indented across lines reads as one line; "Big   Film" becomes "Big
            // Film".
            desc = desc.replace("\n", "").replaceAll("[\\s]{2,}", " ");
            holder.items_title.setText(desc);
        } catch (Exception e) {
            holder.items_title.setText("");
        }

        try {
            // 13 is the length of li link-cat"> and the value ends at the next tag, so li
            // link-cat">HD</li> gives HD.
            String quality = data.substring(data.indexOf("li link-cat\">")).substring(13);
            quality = quality.substring(0, quality.indexOf("<"));
            holder.items_quality.setText(quality);
        } catch (Exception e) {
            holder.items_quality.setText("");
        }
        try {
            // 20 is the length of class="discription">, and the text runs up to the next <.
            String discription = data.substring(data.indexOf("class=\"discription\">")).substring(20);
            discription = discription.substring(0, discription.indexOf("<"));

            holder.items_desc.setText(discription);
        } catch (Exception e) {
            holder.items_desc.setText("");
        }
        String genres = "";
        try {
            // Each pass moves data past the genre just read, so the loop ends once no catlink
            // remains. The offset 15 is the length of rel="nofollow">. Two genres give "A, B". A
            // malformed entry throws, and the genres found before it are still set.
            while (data.contains("class=\"catlink\"")) {

                String g = data.substring(data.indexOf("class=\"catlink\""));
                g = g.substring(g.indexOf("rel=\"nofollow\">") + 15);
                data = g.substring(g.indexOf("<"));
                g = g.substring(0, g.indexOf("<")).trim();
                if (genres.length() != 0) {
                    genres = genres + ", " + g;
                } else {
                    genres = g;
                }

            }
        } catch (Exception e) {

        }
        // genres starts empty, so a row with no catlink shows an empty genres field instead of a
        // recycled row's old text.
        holder.items_genres.setText(genres.trim());


        return view;

    }
}
