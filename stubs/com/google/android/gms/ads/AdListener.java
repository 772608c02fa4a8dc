package com.google.android.gms.ads;

/**
 * Stand-in for the Mobile Ads SDK's listener of ad loading events.
 */
public abstract class AdListener {
    /**
     * This is the only callback here; the SDK's AdListener also has others, such as onAdLoaded.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
