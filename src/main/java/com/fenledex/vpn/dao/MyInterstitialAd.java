package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.InterstitialAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * An interstitial in an ad cache slot: what was asked for, its load state and the loaded ad.
 */
public class MyInterstitialAd extends MyAd {
    public AdsCacheData.Position adPosition = AdsCacheData.Position.NULL;
    public InterstitialAdLoader interstitialAdLoader;
    public InterstitialAd adMobInterstitialAd;

    public MyInterstitialAd() {
        super(AdsCacheData.AdType.INTERSTITIALAD);
    }
}
