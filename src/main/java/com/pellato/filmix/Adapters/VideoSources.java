/*
 * Turns an array of JSON strings describing video sources into list rows. Each entry is first
 * passed through Text.Beutifier.JSON, then parsed for quality, service and translator. The
 * translator text is collapsed to a fixed upper-case abbreviation chosen by its leading letters,
 * and the quality keeps only Latin letters. The service line joins the service name with a
 * bracketed suffix built from both. Rows are recycled through a ViewHolder tag. Parse errors are
 * logged and leave the row unchanged.
 */
package com.pellato.filmix.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellato.filmix.Helpers.Text;

import org.json.JSONObject;

import ru.talrolor.kino.hd.R;

public class VideoSources extends ArrayAdapter<String> {
    private String[] data;
    private LayoutInflater inflater;
    private Context context;
    public VideoSources(Context ctx, String[] data) {
        super(ctx, R.layout.adapter_video_sources, data);
        inflater = LayoutInflater.from(ctx);
        context = ctx;
        this.data = data;
    }

    @Override
    @NonNull
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.adapter_video_sources, null, true);
            viewHolder.quality = view.findViewById(R.id.video_source_quality);
            viewHolder.service = view.findViewById(R.id.video_source_source);
            viewHolder.translator = view.findViewById(R.id.video_source_translator);
            viewHolder.subtitle = view.findViewById(R.id.video_source_subtitles);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // The transformed string, not the raw entry, is what must parse as JSON below.
        String _raw = Text.Beutifier.JSON(data[position]);
        try {
            JSONObject OBJ = new JSONObject(_raw);
            String quality = OBJ.getString("quality");
            String service = OBJ.getString("service").trim();
            String translator = OBJ.getString("translator").trim();
            // Everything except ASCII letters is dropped, and each "pp" becomes "p", so
            // "HDRip-AVC" becomes "HDRipAVC".
            quality = quality.replaceAll("[^A-Za-z]", "").replace("pp", "p");
            // Prefixes are tested in order on the lower-cased text, and the first match replaces
            // the whole value. A translator matching no prefix is kept as its trimmed text.
            if (translator.toLowerCase().startsWith("дуб")) {
                translator = "ДУБ.";
            } else if (translator.toLowerCase().startsWith("ориг")) {
                translator = "ОРИГ.";
            } else if (translator.toLowerCase().startsWith("мног")) {
                translator = "МНОГ.";
            } else if (translator.toLowerCase().startsWith("люб")) {
                translator = "ЛЮБИТЕЛЬ.";
            } else if (translator.toLowerCase().startsWith("укр")) {
                translator = "УКР.";
            } else if (translator.toLowerCase().startsWith("зак")) {
                translator = "ЗАКАДР.";
            } else if (translator.toLowerCase().startsWith("проф")) {
                translator = "ПРОФ.";
            } else if (translator.toLowerCase().startsWith("двух")) {
                translator = "ДВУХГОЛОС.";
            } else if (translator.toLowerCase().startsWith("одно")) {
                translator = "ОДНОГОЛОС.";
            }
            // The suffix depends on which parts are present. With translator "ДУБ." and quality
            // "HDRip" it is " (ДУБ. HDRip)". With only quality "HDRip" it is " (HDRip)". With only
            // the translator it is " (ДУБ.", and the check below closes it. With neither it stays
            // empty.
            String qualityTran = "";
            if (translator.length() > 0) {
                qualityTran += " (" + translator;
                if (quality.length() > 0) {
                    qualityTran += " " + quality + ")";
                }
            } else {
                if (quality.length() > 0) {
                    qualityTran += " (" + quality + ")";
                }
            }

            // This closes the translator-only case, turning " (ДУБ." into " (ДУБ.)". An empty
            // suffix gets no bracket.
            if (qualityTran.length() > 0 && !qualityTran.endsWith(")")) {
                qualityTran += ")";
            }

            viewHolder.translator.setText(translator);
            // The service line carries the bracketed suffix, while the translator and quality also
            // appear in their own views.
            viewHolder.service.setText(service + qualityTran);
            viewHolder.quality.setText(quality);
        } catch (Exception ex) {
            Log.e("ex", ex.getMessage());
        }
        return view;
    }

    static class ViewHolder {
        public TextView quality;
        public TextView service;
        public TextView translator;
        public LinearLayout subtitle;

    }
}
