package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.InterstitialAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * An interstitial in an ad cache slot: what was asked for, its load state and the loaded ad.
 */
public class MyInterstitialAd {
    public String adId;
    public AdsCacheData.AdType adType = AdsCacheData.AdType.INTERSTITIALAD;
    public AdsCacheData.AdSource adSource = AdsCacheData.AdSource.NULL;
    public AdsCacheData.AdCachePosition adCachePosition;
    public AdsCacheData.Position adPosition = AdsCacheData.Position.NULL;
    public boolean loading;
    public boolean finish;
    private boolean showed;
    public InterstitialAdLoader interstitialAdLoader;
    public InterstitialAd adMobInterstitialAd;

    public boolean isFinish() {
        return finish;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }
}
