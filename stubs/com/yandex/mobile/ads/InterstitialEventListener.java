// Stand-in for the Yandex ads interstitial listener and its no-op base class.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    class SimpleInterstitialEventListener implements InterstitialEventListener {
        @Override
        public void onInterstitialLoaded() {
        }

        @Override
        public void onInterstitialFailedToLoad(AdRequestError error) {
        }
    }
}
