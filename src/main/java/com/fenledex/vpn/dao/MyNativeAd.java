package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.NativeAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A native ad in an ad cache slot: what was asked for, its load state, its loader (whose position
 * a screen showing it may set) and the loaded ad.
 */
public class MyNativeAd {
    public String adId;
    public AdsCacheData.AdType adType = AdsCacheData.AdType.NATIVEAD;
    public AdsCacheData.AdSource adSource = AdsCacheData.AdSource.NULL;
    public AdsCacheData.AdCachePosition adCachePosition;
    public boolean loading;
    public boolean finish;
    private boolean showed;
    public NativeAdLoader nativeAdLoader;
    public NativeAd adMobNativeAd;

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
