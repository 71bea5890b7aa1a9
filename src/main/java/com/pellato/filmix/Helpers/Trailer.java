/*
 * Finds a trailer for a title and plays it through VideoLauncher, and Show chooses the source from
 * the TRAILERS_SOURCE setting. The network paths use Ion callbacks: each shows a cancelable
 * progress dialog, dismisses it when the response arrives, and then either launches the video or
 * shows the trailer-not-found toast. The context must be an Activity, because every launch casts
 * it to one. The YouTube path takes two requests (a search, then a link lookup), and KP without an
 * id first resolves one and then calls itself with it.
 */
package com.pellato.filmix.Helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talrolor.kino.hd.Extensions.VideoLauncher;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Trailer {
  /**
   * With an id, it fetches the trailer list and plays one entry; with a null id, it asks a title
   * lookup service for the id and recurses, so that path opens a second progress dialog.
   */
  private static void KP(final String name, String id, final Context c) {
    final MaterialDialog progress = new MaterialDialog.Builder(c).progressIndeterminateStyle(true).progress(true, 0).content(R.string.searching_in_kp).cancelable(true).show();
    if (id != null) {
      Ion.with(c).load(String.format("https://widgets.kinopoisk.ru/discovery/api/trailers?params=%s", id)).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
        public void onCompleted(Exception e, Response<String> result) {
          // Errors from dismissing are only logged, so the response is still handled.
          try {
            if (progress.isShowing()) {
              progress.dismiss();
            }
          } catch (Exception a) {
            a.printStackTrace();
          }
          if (e == null) {
            try {
              JSONObject ou = new JSONObject(result.getResult());
              // Uses the first key of the top-level object, so only one trailer is ever tried; an
              // empty object or a missing "id" throws and ends in the not-found toast.
              JSONObject video = ou.getJSONObject(ou.names().getString(0));
              String link = String.format("https://www.kinopoisk.ru/gettrailer.php?quality=hd&trailer_id=%s", video.getString("id"));
              VideoLauncher.Launch((Activity) c, link, String.format("%s - трейлер", name), null, "0", null);
            } catch (Exception er) {
              Log.e("kp_trailer", er.getMessage() + "/");
              Toast.makeText(c, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
            }
          } else {
            Toast.makeText(c, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
    else
    {
      Ion.with(c).load(String.format("http://visearch.info/get-film?title=%s", URLEncoder.encode(String.valueOf(name)))).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
        public void onCompleted(Exception e, Response<String> result) {
          try {
            if (progress.isShowing()) {
              progress.dismiss();
            }
          } catch (Exception a) {
            a.printStackTrace();
          }
          if (e == null)
          {
            String json = result.getResult();
            try
            {
              JSONObject obj = new JSONObject(json);
              // "result.kinopoisk_id" is read only when "founded" is true; a missing or
              // non-boolean field goes to the catch and the same toast.
              if (obj.getBoolean("founded"))
              {
                JSONObject res = obj.getJSONObject("result");
                // getString never returns null, so this call takes the direct branch and does not
                // recurse again.
                KP(name, res.getString("kinopoisk_id"), c);
              }
              else
              {
                Toast.makeText(c, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
              }
            }
            catch (Exception e1)
            {
              Toast.makeText(c, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
            }
          }
          else
          {
            Toast.makeText(c, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }

  public static void Show(Context context, String title, String kp_id, String filmixJSON)
  {
    // Setting value 0 uses the filmixJSON argument, 1 the kp_id (or a title lookup when it is
    // null), and 2 a YouTube search; any other value does nothing and shows no message.
    switch (Settings.TRAILERS_SOURCE.get(context))
        {
          case 0:
            Filmix(title, filmixJSON, context);
            break;
          case 1:
            KP(title, kp_id, context);
            break;
          case 2:
            Youtube(title, context);
            break;
          default:
            break;
        }
      }

  private static void Youtube(final String title, final Context context)
  {
    final MaterialDialog progress = new MaterialDialog.Builder(context).progress(true, 0).progressIndeterminateStyle(true).content(R.string.searching_on_youtube).cancelable(true).show();
    Ion.with(context).load(String.format("https://content.googleapis.com/youtube/v3/search?maxResults=1&part=id&q=%s&key=YOUR_YOUTUBE_API_KEY", URLEncoder.encode(String.format("%s трейлер официальный", title)))).noCache().addHeader("X-Requested-With", "XMLHttpRequest").asString().withResponse().setCallback(new FutureCallback<Response<String>>()
    {
      public void onCompleted(Exception e, Response<String> result) {
        try {
          if (progress.isShowing()) {
            progress.dismiss();
          }
        } catch (Exception a) {
          a.printStackTrace();
        }
        if (e == null)
        {
          String json = result.getResult();
          try
          {
            JSONObject ytvideo = new JSONObject(json);
            JSONArray items = ytvideo.getJSONArray("items");
            // Only the first search hit is used; with no hits, getJSONObject(0) throws and the
            // not-found toast is shown.
            JSONObject it = items.getJSONObject(0);
            JSONObject id = it.getJSONObject("id");
            String id_ = id.getString("videoId");
            YtAsFile(id_, context, title);
          }
          catch (Exception e1)
          {
            Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
          }

        }
        else
        {
          Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  /**
   * The response body is passed to VideoLauncher as the playable link with no parsing or check, so
   * any body from a successful request is launched.
   */
  private static void YtAsFile(String id, final Context context, final String title)
  {
    final MaterialDialog progress = new MaterialDialog.Builder(context).progress(true, 0).progressIndeterminateStyle(true).content(R.string.getting_file_from_yt).cancelable(true).show();
    Ion.with(context).load(String.format("https://rus.lostcut.net/youtube/g.php?v=%s&link_only=1", id)).noCache().asString().withResponse().setCallback(new FutureCallback<Response<String>>()
    {
      public void onCompleted(Exception e, Response<String> result) {
        try {
          if (progress.isShowing()) {
            progress.dismiss();
          }
        } catch (Exception a) {
          a.printStackTrace();
        }
        if (e == null)
        {
          String video = result.getResult();
          VideoLauncher.Launch((Activity) context, video, title + " - трейлер", null, "0", null);
        }
          else
        {
          Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
        }
      }
    });
  }

  private static void Filmix(String title, String filmixJSON, Context context)
  {
    try
    {
      JSONObject video = new JSONObject(filmixJSON);
      String decoded = Uppod.Decode(video.getString("link"));
      // Splits the decoded link at its last "[": for "abc_[360,720]", filename is "abc_" and q is
      // "[360,720]", which gives "abc_360.mp4" and "abc_720.mp4", and the 720 one is launched.
      String q = decoded.substring(decoded.lastIndexOf("["));
      String filename = decoded.substring(0, decoded.lastIndexOf("["));

      // The last added entry is the highest available quality
      ArrayList<String> qualities = new ArrayList<>();
      if (q.contains("360")) qualities.add(filename + "360.mp4");
      if (q.contains("480")) qualities.add(filename + "480.mp4");
      if (q.contains("720")) qualities.add(filename + "720.mp4");
      // With no "[", the substring call throws, and with no matching quality, get(-1) throws; both
      // end in the catch and the not-found toast.
      VideoLauncher.Launch((Activity) context, qualities.get(qualities.size() - 1), title + " - трейлер", null, "0", null);
    }
    catch (Exception ex)
    {
      Log.e("ex", ex.getMessage() + "/");
      Toast.makeText(context, R.string.trailer_not_founded, Toast.LENGTH_SHORT).show();
    }
  }
}
