// Stand-in for the Google Mobile Ads reward; never handed out, as no rewarded video loads.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
