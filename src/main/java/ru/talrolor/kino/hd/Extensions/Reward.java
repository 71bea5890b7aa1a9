/*
 * Shows a non-cancelable waiting dialog and loads a rewarded video ad into the static mAd. When
 * the ad loads it is shown; a completed reward shows a thank-you toast. If the rewarded ad fails,
 * it clears mAd and tries an interstitial ad instead. Each interstitial outcome closes the dialog.
 */
package ru.talrolor.kino.hd.Extensions;

import android.content.Context;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ru.talrolor.kino.hd.R;

public class Reward {
    /**
     * Shared by all calls, so a new Show replaces the instance and its listener.
     */
    private static RewardedVideoAd mAd;

    public static void Show(final Context c) {
        // Non-cancelable, so only the ad callbacks can close this dialog.
        final MaterialDialog dialog = new MaterialDialog.Builder(c)
                .progressIndeterminateStyle(true)
                .progress(true, 0)
                .content(R.string.getting_ads)
                .cancelable(false)
                .build();
        dialog.show();

        // The listener is attached before loadAd, so load callbacks reach it.
        mAd = MobileAds.getRewardedVideoAdInstance(c);
        mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                mAd.show();
                dialog.dismiss();
            }

            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoStarted() {

            }

            @Override
            public void onRewardedVideoAdClosed() {
                // Detaching the listener and dropping the instance lets the next Show start fresh.
                mAd.setRewardedVideoAdListener(null);
                mAd = null;
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                Toast.makeText(c, R.string.thanks_for_help, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int i) {
                mAd.setRewardedVideoAdListener(null);
                mAd = null;
                // The fallback uses its own listener, and every outcome dismisses the waiting
                // dialog.
                final InterstitialAd mInterstitialAd = new InterstitialAd(c);
                mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        dialog.dismiss();
                        mInterstitialAd.show();
                    }

                    @Override
                    public void onAdClosed() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        dialog.dismiss();
                    }
                });
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onRewardedVideoCompleted() {

            }
        });
        mAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }
}
