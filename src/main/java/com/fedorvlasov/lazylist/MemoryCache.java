/*
 * Holds decoded bitmaps in memory under a byte budget and, in static helpers, requests and shows
 * mobile ads on the app's screens. The cache keeps a running byte total that put() and checkSize()
 * update under the map's own lock, evicting the least recently accessed bitmaps once the total
 * passes the limit. The ad helpers pick banner view ids from the calling activity's local class
 * name and load a Google Mobile Ads banner, falling back to a Yandex banner where the screen has
 * one. On a few screens they also show an interstitial on every third visit. ShowVideoAd tries a
 * rewarded video and falls back to an interstitial, and ads are requested only when Checker.Go or
 * Go returns false.
 */
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.InterstitialEventListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talrolor.kino.hd.Helpers.Checker;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

/**
 * Instance state (map, size, limit) belongs to one cache object; the static ad methods use none of
 * it.
 */
public class MemoryCache {
    private static final String TAG = "MemoryCache";
    /**
     * Access order means get() moves an entry to the end, so iteration starts at the bitmap read
     * or written longest ago, which checkSize() evicts first. The synchronized wrapper locks on
     * itself, the same object put() synchronizes on.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, Bitmap>(10, 1.5f, true)); //Last argument true for LRU ordering
    /**
     * Sum of getSizeInBytes over the cached bitmaps; it stays correct only because put() subtracts
     * a replaced entry and checkSize() subtracts each evicted one.
     */
    private long size = 0;//current allocated size
    /**
     * The constructor always replaces this starting value through setLimit.
     */
    private long limit = 1000000;//max memory in bytes

    /**
     * Example: a 256 MB max heap gives 268,435,456 / 4 = 67,108,864 bytes as the limit.
     */
    public MemoryCache() {
        //use 25% of available heap size
        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    /**
     * When Checker.Go(activity) is true no ad is requested and the activity is only finished if
     * finishActivity is set. Otherwise a rewarded video is tried first, with an interstitial as
     * fallback.
     */
    public static void ShowVideoAd(final Activity activity, final boolean finishActivity) {
        if (Checker.Go(activity)) {
            if (finishActivity) activity.finish();
        } else {
            // The listener is attached before the loadAd call at the end of this branch, so every
            // load callback reaches it.
            final RewardedVideoAd mAd = MobileAds.getRewardedVideoAdInstance(activity);
            mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    // With finishActivity the activity finishes as soon as the ad loads. The
                    // opened and started callbacks call finish() again, so finish() may run more
                    // than once.
                    mAd.show();
                    if (finishActivity) activity.finish();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (finishActivity) activity.finish();
                }

                @Override
                public void onRewardedVideoStarted() {
                    if (finishActivity) activity.finish();
                }

                @Override
                public void onRewardedVideoAdClosed() {

                }

                @Override
                public void onRewarded(RewardItem rewardItem) {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    // A new interstitial is built for each rewarded-video failure; the error code
                    // i is not used.
                    InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                            if (finishActivity) activity.finish();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    // Re-evaluated at failure time; when it returns true nothing loads, so
                    // onAdLoaded never runs and finishActivity has no effect on this path.
                    if (!Checker.Go(activity)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }

                @Override
                public void onRewardedVideoCompleted() {

                }
            });
            // All callbacks above run only after this load is started.
            mAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_UNIT_ID", new AdRequest.Builder().build());
        }

    }

    /**
     * Returns true when ads should be skipped. loadAds() hides every banner in that case.
     */
    public static boolean Go(Context context) {
        return Package(context);
    }

    /**
     * Returns true on each path that reaches a return: store-installed package, other installer,
     * or any exception.
     */
    private static boolean Package(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; the
            // catch below turns that into true.
            PackageInfo info = context.getPackageManager().getPackageInfo("ru.veldetra.lib.ads", 0);
            String installer = context.getPackageManager().getInstallerPackageName(info.packageName);
            // getInstallerPackageName can return null when the installer is unknown, and equals on
            // null throws NullPointerException, which is also caught.
            if (installer.equals("com.android.vending")) {
                // info was already dereferenced on the previous line, so it is non-null here and
                // this returns true.
                return info != null;
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Chooses the banner ids for the calling screen, runs the every-third-visit interstitial on
     * some screens, then hides the banners and loads them unless Go says to skip ads.
     */
    public static void loadAds(final Activity activity) {
        // Zero means no view chosen; ay_id stays 0 for screens without a Yandex banner, which
        // skips every Yandex step below.
        Integer aid = 0, ay_id = 0;
        // getLocalClassName strips the application package prefix, so each label is compared with
        // that shortened name.
        switch (activity.getLocalClassName()) {
            case "com.pellato.filmix.Views.Others.Kinopoisk":
                aid = R.id.kp_profile_ads;
                ay_id = R.id.kp_y_ads;
                // Visit counter: 0 becomes 1, 1 becomes 2, and at 2 it resets to 0 and an
                // interstitial loads, so one visit in three shows it.
                int kpCount = Settings.Ads.Get(activity);
                if (kpCount < 2) {
                    Settings.Ads.Set(activity, kpCount + 1);
                } else {
                    Settings.Ads.Set(activity, 0);
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            // Logs only the numeric load error code before trying the Yandex
                            // interstitial.
                            Log.e("amob", i + "");
                            // Fallback interstitial, shown from onInterstitialLoaded as soon as it
                            // loads.
                            final com.yandex.mobile.ads.InterstitialAd yInterstitialAd = new com.yandex.mobile.ads.InterstitialAd(activity);
                            yInterstitialAd.setBlockId("R-M-XXXXXX-INTERSTITIAL");
                            yInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
                                @Override
                                public void onInterstitialLoaded() {
                                    yInterstitialAd.show();
                                }
                            });
                            // Checked again at failure time, so the fallback loads only if ads are
                            // still allowed.
                            if (!Checker.Go(activity)) {
                                yInterstitialAd.loadAd(new com.yandex.mobile.ads.AdRequest.Builder().build());
                            }
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    // The interstitial is shown from onAdLoaded, so nothing appears unless this
                    // load runs and succeeds.
                    if (!Checker.Go(activity)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
                break;
            case "com.pellato.filmix.Views.API.Profile":
                aid = R.id.filmix_api_profile_ads;
                // Same Settings.Ads counter as the other interstitial screens, so visits to any of
                // them advance one shared count.
                int f = Settings.Ads.Get(activity);
                if (f < 2) {
                    Settings.Ads.Set(activity, f + 1);
                } else {
                    Settings.Ads.Set(activity, 0);
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    if (!Checker.Go(activity)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
                break;
            case "com.pellato.filmix.Views.API.Comments":
                aid = R.id.filmix_api_comment_ads;
                break;
            case "com.pellato.kinopoisk.Views.KPList":
                aid = R.id.kp_items_ads;
                ay_id = R.id.kp_items_y_ads;
                break;
            case "com.pellato.filmix.Services.Kinostrana":
                aid = R.id.ks_ads;
                break;
            case "com.pellato.filmix.Services.Seasonvar":
                aid = R.id.seasonvar_ads;
                break;
            case "com.pellato.filmix.Views.Sync.Notifications":
                aid = R.id.notifications_ads;
                break;
            case "com.pellato.filmix.Views.Sync.Favourites":
                aid = R.id.favourite_ads;
                break;
            case "com.pellato.filmix.Services.AVideo":
                aid = R.id.avideo_ads;
                break;
            case "com.pellato.filmix.Services.Onlainfilm":
                aid = R.id.onlainfilm_ads;
                break;
            case "com.pellato.filmix.Views.Searcher":
                aid = R.id.filmix_searcher_ads;
                break;
            case "com.pellato.filmix.Views.Randomizer":
                aid = R.id.randomizer_ads;
                break;
            case "com.pellato.filmix.Services.Kodik":
                aid = R.id.kodik_ads;
                break;
            case "com.pellato.filmix.Services.Kinokiwi":
                aid = R.id.kinokiwi_ads;
                break;
            case "com.pellato.kinopoisk.Views.KPMain":
                aid = R.id.kp_main_ads;
                ay_id = R.id.kp_main_y_ads;
                break;
            // Both this label and the fully qualified one below select the same view, covering
            // either form of the local class name.
            case "Services.HDGO":
                aid = R.id.hdgo_ads;
                break;
            case "com.pellato.filmix.Services.HDGO":
                aid = R.id.hdgo_ads;
                break;
            case "com.pellato.filmix.Services.Filmix":
                aid = R.id.filmix_ads;
                break;
            case "com.pellato.filmix.Views.SearchFilmix":
                aid = R.id.filmix_search_ads;
                break;
            case "com.pellato.filmix.Views.FilmixMain":
                aid = R.id.filmix_main_ads;
                break;
            case "com.pellato.filmix.Views.ReviewsFilmix":
                aid = R.id.filmix_review_ads;
                break;
            case "com.pellato.filmix.Views.CommentsFilmix":
                aid = R.id.filmix_comment_ads;
                break;
            case "net.pellato.Services.Kinosha":
                aid = R.id.ksh_ads;
                break;
            case "Services.Zona":
                aid = R.id.zona_ads;
                break;
            case "Services.UAKino":
                aid = R.id.uakino_ads;
                break;
            case "Services.Filmix":
                aid = R.id.filmix_ads;
                break;
            case "ru.veldetra.lib.torrents.gui.Search":
                aid = R.id.torrents_ads_2;
                break;
            case "net.pellato.Views.new_main":
                aid = R.id.new_items_ads;
                break;
            case "net.pellato.Views.new_favs":
                aid = R.id.new_favs_ads;
                break;
            case "net.pellato.Views.new_settings":
                aid = R.id.new_settings_ads;
                break;
            case "net.pellato.Views.Settings.settings_1":
                aid = R.id.settings_1_ads;
                break;
            case "net.pellato.Views.Settings.settings_2":
                aid = R.id.settings_2_ads;
                break;
            case "net.pellato.Views.Settings.settings_3":
                aid = R.id.settings_3_ads;
                break;
            case "net.pellato.Views.new_profile":
                aid = R.id.new_profile_ads;
                int s = Settings.Ads.Get(activity);
                if (s < 2) {
                    Settings.Ads.Set(activity, s + 1);
                } else {
                    Settings.Ads.Set(activity, 0);
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    if (!Checker.Go(activity)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
                break;
            case "com.pellato.filmix.Views.ProfileFilmix":
                aid = R.id.filmix_profile_ads;
                int filmixProfileCount = Settings.Ads.Get(activity);
                if (filmixProfileCount < 2) {
                    Settings.Ads.Set(activity, filmixProfileCount + 1);
                } else {
                    Settings.Ads.Set(activity, 0);
                    final InterstitialAd mInterstitialAd = new InterstitialAd(activity);
                    mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID");
                    mInterstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            mInterstitialAd.show();
                        }

                        @Override
                        public void onAdClosed() {

                        }
                    });
                    if (!Checker.Go(activity)) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                }
                break;
            case "net.pellato.Views.new_comments":
                aid = R.id.new_comment_ads;
                break;
            case "net.pellato.Views.new_search":
                aid = R.id.new_m_search_ads;
                break;
            case "Extensions.ContactUs":
                aid = R.id.contact_ads;
                break;
            case "Extensions.Plugins":
                aid = R.id.plugins_ads;
                break;
            case "Services.VideoFrame":
                aid = R.id.vf_ads;
                break;
        }

        // findViewById returns null when the id is not in the current layout, so each matched
        // screen's layout must contain its banner view.
        final AdView mAdView = activity.findViewById(aid);
        com.yandex.mobile.ads.AdView yAdView = null;
        // Hidden before any request so a banner appears only once its onAdLoaded makes it visible.
        mAdView.setVisibility(View.GONE);
        if (ay_id != 0) {
            yAdView = (com.yandex.mobile.ads.AdView) activity.findViewById(ay_id);
            yAdView.setVisibility(View.GONE);
        }
        // When ads are skipped both banners stay hidden and no ad SDK is initialized or asked for
        // an ad.
        if (Go(activity)) {
            mAdView.setVisibility(View.GONE);
            if (yAdView != null) {
                yAdView.setVisibility(View.GONE);
            }
        } else {
            // Initialization runs before the first banner request on this screen.
            MobileAds.initialize(activity, "ca-app-pub-XXXXXXXXXXXXXXXX/APP_ID");
            mAdView.loadAd(new AdRequest.Builder().build());
            // Copies are needed because anonymous classes capture only effectively final locals,
            // and yAdView and ay_id are reassigned above.
            final com.yandex.mobile.ads.AdView finalYAdView = yAdView;
            final Integer finalYID = ay_id;
            // The listener is attached after loadAd; it handles the load result when the callback
            // is delivered.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    // Only screens with a Yandex banner id get the fallback; others stay hidden
                    // after a failure.
                    if (finalYID != 0) {
                        // Block id and size are set only the first time, so later failures reuse
                        // the configured view.
                        if (finalYAdView.getBlockId() == null) {
                            finalYAdView.setBlockId("R-M-XXXXXX-BANNER");
                            finalYAdView.setAdSize(AdSize.flexibleSize());
                        }
                        final com.yandex.mobile.ads.AdRequest adRequest = com.yandex.mobile.ads.AdRequest.builder().build();
                        finalYAdView.loadAd(adRequest);
                        finalYAdView.setAdEventListener(new AdEventListener() {
                            @Override
                            public void onAdLoaded() {
                                finalYAdView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
                                // A failed fallback is only logged; the view stays hidden.
                                Log.e("err", adRequestError.toString());
                            }

                            @Override
                            public void onAdClosed() {

                            }

                            @Override
                            public void onAdOpened() {

                            }

                            @Override
                            public void onAdLeftApplication() {

                            }
                        });
                    }
                }
            });
        }
    }


      private void checkSize() {
        // Logs the byte total and entry count on every call, even when nothing is evicted.
        Log.i(TAG, "cache size=" + size + " length=" + cache.size());
        if (size > limit) {
            //least recently accessed item will be the first one iterated
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                // The byte total drops before removal so it matches the map after each step.
                size -= getSizeInBytes(entry.getValue());
                iter.remove();
                // Example: limit 1,000,000, size 1,100,000 after a put; evicting a 150,000-byte
                // eldest bitmap gives 950,000 and stops. A single bitmap larger than the limit
                // empties the whole map, itself last, because it sits at the end of the order.
                if (size <= limit) break;
            }
            Log.i(TAG, "Clean cache. New size " + cache.size());
        }
      }

    public void clear() {
        try {
            // The byte total is reset together with the map so later puts start from zero.
            cache.clear();
            size = 0;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public Bitmap get(String id) {
        try {
            // containsKey does not change access order; the following get() does, marking the
            // entry as recently used.
            if (!cache.containsKey(id))
                return null;
            return cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Null counts as zero, so put(id, null) stores the key without raising the total.
     */
    long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null)
            return 0;
        // The int product is widened to long on return. Example: a 1080-pixel-wide ARGB_8888
        // bitmap has 4320 row bytes; with height 1920 that is 8,294,400 bytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    public void put(String id, Bitmap bitmap) {
        try
        {
            // Same lock the synchronized map uses, so the size update, put and eviction run as one
            // step with respect to other map calls.
            synchronized (cache) {
            // A replaced bitmap's bytes are removed first so the total does not count both the old
            // and new value.
            if (cache.containsKey(id))
                size -= getSizeInBytes(cache.get(id));
                cache.put(id, bitmap);
                size += getSizeInBytes(bitmap);
                // Runs after every insert, so the total exceeds the limit only within this block.
                checkSize();
            }
        } catch (Throwable th)
        {
            // Any Throwable, Errors included, is printed and swallowed, so callers never see a
            // failed put.
            th.printStackTrace();
        }
    }

    public void setLimit(long new_limit) {
        limit = new_limit;
        // Dividing by 1024. makes the arithmetic floating point; 67,108,864 bytes logs as 64.0MB.
        Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }


}
