/*
 * Fills one list row per raw HTML fragment by searching the fragment for fixed markup markers and
 * copying the text after each marker into the row's views. getView inflates the row layout only
 * when no recycled view is given, and keeps the child views in a ViewHolder stored as the view's
 * tag. Parsing is a chain of separate try blocks over the local string data. After most successful
 * reads, data is cut to start just past the value read, so each later search begins where the
 * earlier one stopped. The blocks therefore have to follow the order of the fields in the markup:
 * status and ratings, then poster, quality, title, genre, year, translation and actors.
 */
package com.pellato.filmix.Adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Html;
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

public class ItemsMain extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * Holds the array given to the constructor; getView reads each row's fragment from it by
     * position.
     */
    private final String[] Data;

    public ItemsMain(Activity context, String[] objects) {
        super(context, R.layout.adapter_filmix_items, objects);
        this.context = context;
        this.Data = objects;
    }

    /**
     * Child views of one inflated row, looked up by id once and reused each time the row is
     * recycled; items_status_bg keeps the status box's background as it was inflated, so a row
     * without a status can get it back.
     */
    static class ViewHolder {
        public TextView items_actors;
        public TextView items_translate;
        public TextView items_year;
        public TextView items_genres;
        public TextView items_title;
        public TextView items_quality;
        public TextView items_donw;
        public TextView items_up;
        public TextView items_serial;
        public TextView items_serial_status;
        public ImageView items_img;
        public LinearLayout items_status;
        public Drawable items_status_bg;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View rowView = view;
        final ItemsMain.ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the third argument has no effect, and the layout's own root view is
            // returned unattached.
            rowView = inflater.inflate(R.layout.adapter_filmix_items, null, true);
            // configure view holder
            viewHolder = new ItemsMain.ViewHolder();
            viewHolder.items_actors = rowView.findViewById(R.id.item_actors);
            viewHolder.items_translate = rowView.findViewById(R.id.item_translate);
            viewHolder.items_year = rowView.findViewById(R.id.item_year);
            viewHolder.items_genres = rowView.findViewById(R.id.item_genres);
            viewHolder.items_title = rowView.findViewById(R.id.item_title);
            viewHolder.items_quality = rowView.findViewById(R.id.item_qualty);
            viewHolder.items_donw = rowView.findViewById(R.id.filmix_items_list_down);
            viewHolder.items_up = rowView.findViewById(R.id.filmix_items_list_up);
            viewHolder.items_img = rowView.findViewById(R.id.item_poster);
            viewHolder.items_serial = rowView.findViewById(R.id.items_serial_status_txt);
            viewHolder.items_serial_status = rowView.findViewById(R.id.item_serial_status);
            viewHolder.items_status = rowView.findViewById(R.id.items_serial_status);
            // Read right after inflation, before any bind sets a coloured background on the status
            // box.
            viewHolder.items_status_bg = viewHolder.items_status.getBackground();
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ItemsMain.ViewHolder) rowView.getTag();
        }
        // Загрузка постоянных данных
        String data = Data[position];
        String tmp_final;
        // The green block skips its 26-character marker and takes the text up to the next '<',
        // e.g. marker, then ' 12 ', then '</span>' gives '12'; this block and the next two do not
        // shorten data, so each searches the whole fragment.
        try {
            // Получение статуса фильма
            Integer index = data.indexOf("<span class=\"count green\">");
            // Without a match the row's original background is restored, so a recycled row does
            // not keep the colour of the item it showed before.
            if (index > 0) {
                tmp_final = data.substring(index + 26);
                // If no '<' follows, indexOf gives -1, substring throws, and the empty catch
                // leaves the views as they were.
                tmp_final = tmp_final.substring(0, tmp_final.indexOf("<")).trim();
                viewHolder.items_serial.setText(tmp_final);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_green);
            } else {
                viewHolder.items_serial.setText(R.string.empty);
                viewHolder.items_status.setBackgroundDrawable(viewHolder.items_status_bg);
            }
        } catch (Exception e) {
        }
        // Runs after the green block and has no else branch, so when both markers occur, the red
        // value and background replace the green ones; without the red marker, the green block's
        // result stands. The 24 is the red marker's length.
        try {
            // Получение статуса фильма
            Integer index = data.indexOf("<span class=\"count red\">");
            if (index > 0) {
                tmp_final = data.substring(index + 24);
                tmp_final = tmp_final.substring(0, tmp_final.indexOf("<")).trim();
                viewHolder.items_serial.setText(tmp_final);
                viewHolder.items_status.setBackgroundResource(R.drawable.filmix_profile_quality_bg_red);
            }
        } catch (Exception e) {
        }
        // Skips the 25-character marker, and each of the three spellings of the season word is
        // shortened to S, e.g. '3 Сезон' becomes '3 S'.
        try {// Получение статуса сериала
            tmp_final = data;
            Integer index = tmp_final.indexOf("<span class=\"added-info\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 25);
                tmp_final = tmp_final.substring(0, tmp_final.indexOf("<")).trim();
                tmp_final = tmp_final.replace("Сезон", "S").replace("СЕЗОН", "S").replace("сезон", "S");
                viewHolder.items_serial_status.setText(tmp_final);
            } else {
                viewHolder.items_serial_status.setText(R.string.empty);
            }
        } catch (Exception e) {
        }
        try {// Получение статуса фильма
            tmp_final = data;
            Integer index = tmp_final.indexOf("<span class=\"ico\">Закрыт</span>");
        } catch (Exception e) {
        }
        try {// Получение статуса фильма
            tmp_final = data;
            Integer index = tmp_final.indexOf("<span class=\"ico\">В эфире</span>");
        } catch (Exception e) {
        }
        // Skips the 17-character marker and reads the positive count up to the next '<', e.g.
        // marker then '15</span>' gives '15'; data then starts at that '<', so the negative count
        // is looked for only after it.
        try {
            tmp_final = data;
            Integer index = tmp_final.indexOf("rateinf ratePos\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 17);
                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i);
                viewHolder.items_up.setText(tmp_final);
            } else {
                viewHolder.items_up.setText(R.string.zero);
            }
        } catch (Exception e) {
        }
        // Same 17-character offset; when the positive count was found, this search covers only the
        // text after it.
        try {
            tmp_final = data;
            Integer index = tmp_final.indexOf("rateinf rateNeg\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 17);
                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i);
                viewHolder.items_donw.setText(tmp_final);
            } else {
                viewHolder.items_donw.setText(R.string.zero);
            }
        } catch (Exception e) {
        }
        try {
            // Получение изображения
            tmp_final = data;
            // Without a match data is left as is and the placeholder poster is shown.
            Integer index = tmp_final.indexOf("<img src=\"");
            if (index < 0) throw new Exception();
            // index + 10 skips the marker; the URL ends at the next double quote, and data moves
            // to that quote, so quality and later fields are read after the poster.
            tmp_final = tmp_final.substring(index + 10);
            int i = tmp_final.indexOf("\"");
            data = tmp_final.substring(i);
            tmp_final = tmp_final.substring(0, i);
            // A path such as '/posters/a.jpg' gets the value of Domain.Get(context) put in front
            // to form a full URL; a URL that does not start with '/' is used as given.
            if (tmp_final.startsWith("/")) tmp_final = Domain.Get(context) + tmp_final;
            // With images disabled the poster view is hidden; otherwise it is made visible again,
            // so a recycled row shows its poster once the setting changes.
            if (Settings.DISABLE_IMAGES.get(context)) {
                viewHolder.items_img.setVisibility(View.GONE);
            } else {
                viewHolder.items_img.setVisibility(View.VISIBLE);
                // Picasso loads asynchronously into the view; a new into() on the same recycled
                // view replaces its earlier request, and null_poster is shown if the load fails.
                Picasso.with(context)
                        .load(tmp_final)
                        .error(R.drawable.null_poster)
                        .into(viewHolder.items_img);
            }
        } catch (Exception e) {
            // Cancelling first keeps a load started for the row's earlier item from replacing the
            // placeholder when it finishes.
            Picasso.with(context).cancelRequest(viewHolder.items_img);
            viewHolder.items_img.setImageResource(R.drawable.null_poster);
        }

        try {
            // получение качества изображения <div class="quality">BDRip</div>
            tmp_final = data;
            // Skips the 21-character marker; the label runs to the next '<', and the resolution
            // numbers are then removed, e.g. 'BDRip 1080' becomes 'BDRip'.
            Integer index = tmp_final.indexOf("<div class=\"quality\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 21);
                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i).trim();
                tmp_final = tmp_final.replace("360", "").replace("480", "").replace("720", "").replace("1080", "").replace("1440", "").replace("2160", "").trim();
                viewHolder.items_quality.setText(tmp_final);
            } else {
                // Without a quality marker the non_rip string is shown.
                viewHolder.items_quality.setText(R.string.non_rip);
            }
        } catch (Exception e) {
        }
        try {
            // Получение названия
            tmp_final = data;
            // Skips the 20-character marker; the title runs to the next '<' and is trimmed.
            Integer index = tmp_final.indexOf("class=\"btn-tooltip\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 20);
                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i).trim();
                viewHolder.items_title.setText(tmp_final);
            } else {
                viewHolder.items_title.setText(R.string.empty);
            }
        } catch (Exception e) {
        }
        try {
            // Получение жанра
            tmp_final = data;
            // Skips the 39-character label marker and reads up to the closing div, so the value
            // can hold links; Html.fromHtml reduces them to plain text, e.g. two linked genres
            // separated by a comma become 'Drama, Comedy'.
            Integer index = tmp_final.indexOf("Жанр:</span><span class=\"item-content\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 39);
                int i = tmp_final.indexOf("</div>");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i).trim();
                tmp_final = Html.fromHtml(tmp_final).toString();
                viewHolder.items_genres.setText(tmp_final);
            } else {
                // Without the genre label, the genre view shows the alternativeHeadline content
                // instead, taken from after the 40-character attribute prefix up to the next
                // double quote; this branch does not shorten data.
                int i = tmp_final.indexOf("itemprop=\"alternativeHeadline\" content=\"");
                if (i > 0) {
                    tmp_final = tmp_final.substring(i + 40);
                    i = tmp_final.indexOf("\"");
                    tmp_final = tmp_final.substring(0, i);
                    viewHolder.items_genres.setText(tmp_final.trim());
                } else
                    viewHolder.items_genres.setText(R.string.empty);
            }
        } catch (Exception e) {
        }
        try {
            // Получение года
            tmp_final = data;
            Integer index = tmp_final.indexOf("<a itemprop=\"copyrightYear\"");
            if (index > 0) {
                // index + 27 skips the attribute; the value starts after the next '>', which
                // closes the anchor tag, e.g. ' href="/y/2015">2015</a>' gives 2015, shown after
                // the year label.
                tmp_final = tmp_final.substring(index + 27);
                tmp_final = tmp_final.substring(tmp_final.indexOf(">") + 1);

                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i);
                viewHolder.items_year.setText("Год: " + tmp_final);
            } else {
                viewHolder.items_year.setText(R.string.empty);
            }
        } catch (Exception e) {
        }
        try {
            // Получение переводчика
            tmp_final = data;
            // Skips the 42-character label marker; the translation runs to the next '<' and is
            // trimmed.
            Integer index = tmp_final.indexOf("Перевод:</span><span class=\"item-content\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 42);
                int i = tmp_final.indexOf("<");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i).trim();
                viewHolder.items_translate.setText(tmp_final);
            } else {
                viewHolder.items_translate.setText(R.string.empty);
            }
        } catch (Exception e) {
        }
        try {
            // Получение актеров
            tmp_final = data;
            // Also 42 characters; the actors run to the closing div, and Html.fromHtml keeps only
            // the text of any links around the names.
            Integer index = tmp_final.indexOf("В ролях:</span><span class=\"item-content\">");
            if (index > 0) {
                tmp_final = tmp_final.substring(index + 42);
                int i = tmp_final.indexOf("</div>");
                data = tmp_final.substring(i);
                tmp_final = tmp_final.substring(0, i);
                tmp_final = Html.fromHtml(tmp_final).toString();
                viewHolder.items_actors.setText(tmp_final);
            } else {
                viewHolder.items_actors.setText(R.string.empty);
            }
        } catch (Exception e) {
        }


        return rowView;
    }

}
