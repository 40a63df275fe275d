package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.BannerAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A banner (or native banner) in an ad cache slot: what was asked for, its buttons, its load state
 * and the loaded ad.
 */
public class MyBannerAd extends MyAd {
    public AdsCacheData.Position adPosition = AdsCacheData.Position.NULL;
    public int closeButtonStatus;
    public int adButtonStatus;
    public BannerAdLoader bannerAdLoader;
    public AdView adMobBannerAd;
    public NativeAd adMobNativeBannerAd;

    public MyBannerAd() {
        super(AdsCacheData.AdType.BANNERAD);
    }
}
