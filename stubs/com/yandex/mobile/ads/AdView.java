// Stand-in for the Yandex ads banner: an empty view whose ad never loads.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private String blockId;
    private AdEventListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    // Posted, so a listener set right after loadAd still hears the failure.
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(new AdRequestError("no ad"));
            }
        });
    }
}
