/*
 * Binds a list of saved entries, each a JSON object held as text, to rows built from one item
 * layout. getView inflates a row only when the list offers no recycled view, and caches its child
 * views in a ViewHolder kept as the row's tag. It then parses the entry at that position and fills
 * the title, the HTML description, the genres and the poster. Picasso loads the poster, with a
 * placeholder on error, unless the images setting is off.
 */
package net.pellato.Adapters;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * The array passed in is kept both by the ArrayAdapter, whose row count is its length, and in
 * Data, which getView indexes by position.
 */
public class Favs extends ArrayAdapter<String> {
    private final Activity context;

    private final String[] Data;

    public Favs(Activity context, String[] DataA) {
        super(context, R.layout.adapter_items, DataA);
        this.context = context;
        this.Data = DataA;

    }

    /**
     * Holds the row's child views, found once at inflation, so rebinding a recycled row skips the
     * findViewById lookups.
     */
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
        // Each entry is one JSON object as text; a missing key or bad JSON throws, and the catch
        // clears the fields the recycled view last showed.
        String json = Data[position];
        try {
            JSONObject jsonObject = new JSONObject(json);
            holder.items_title.setText(jsonObject.getString("name"));
            // The description is HTML, so it is rendered as styled text instead of being shown
            // with its tags.
            holder.items_desc.setText(Html.fromHtml(jsonObject.getString("desc")));
            holder.items_genres.setText(jsonObject.getString("genres"));
            // The poster view is hidden when images are disabled and shown again when they are
            // enabled, so a recycled view follows the current setting.
            if (Settings.DISABLE_IMAGES.get(context))
            {
                holder.items_img.setVisibility(View.GONE);
            }
            else
            {
                holder.items_img.setVisibility(View.VISIBLE);
                Picasso.with(context).load(jsonObject.getString("poster")).error(R.drawable.null_poster).into(holder.items_img);
            }
            // Quality is not read from the entry, so the field is cleared to drop text left from
            // the row's earlier use.
            holder.items_quality.setText("");


        } catch (Exception ex) {
            holder.items_title.setText("");
            holder.items_desc.setText("");
            holder.items_genres.setText("");
            holder.items_quality.setText("");
            // Cancelling stops a load started for the row's earlier entry from landing after the
            // placeholder is set.
            Picasso.with(context).cancelRequest(holder.items_img);
            holder.items_img.setImageResource(R.drawable.null_poster);

        }






        return view;

    }
}
