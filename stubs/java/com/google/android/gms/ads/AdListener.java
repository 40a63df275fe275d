// Stand-in for com.google.android.gms.ads.AdListener (not the real SDK): the banner and native ad
// callbacks, called on the main looper by the stand-in ads.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClicked() {}

    public void onAdClosed() {}

    public void onAdFailedToLoad(LoadAdError adError) {}

    public void onAdImpression() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
