// Stand-in for the Yandex ads banner listener.
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdClosed();

    void onAdOpened();

    void onAdLeftApplication();
}
