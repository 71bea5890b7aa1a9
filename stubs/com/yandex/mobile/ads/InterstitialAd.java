// Stand-in for the Yandex ads interstitial: a load always ends in onInterstitialFailedToLoad.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Never fetches an ad, unlike the Yandex library; show does nothing.
 */
public class InterstitialAd {
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onInterstitialFailedToLoad(new AdRequestError("no ad"));
            }
        });
    }

    public void show() {
    }
}
