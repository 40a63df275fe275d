package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.BannerAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A banner (or native banner) in an ad cache slot: what was asked for, its buttons, its load state
 * and the loaded ad.
 */
public class MyBannerAd {
    public String adId;
    public AdsCacheData.AdType adType = AdsCacheData.AdType.BANNERAD;
    public AdsCacheData.AdSource adSource = AdsCacheData.AdSource.NULL;
    public AdsCacheData.AdCachePosition adCachePosition;
    public AdsCacheData.Position adPosition = AdsCacheData.Position.NULL;
    public int closeButtonStatus;
    public int adButtonStatus;
    public boolean loading;
    public boolean finish;
    private boolean showed;
    public BannerAdLoader bannerAdLoader;
    public AdView adMobBannerAd;
    public NativeAd adMobNativeBannerAd;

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
