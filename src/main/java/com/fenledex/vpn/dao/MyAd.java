package com.fenledex.vpn.dao;

import com.fenledex.vpn.data.AdsCacheData;

/**
 * An ad in an ad cache slot: what was asked for and its load and show state. The kinds add their
 * loader and the loaded ad.
 */
public class MyAd {
    public String adId;
    public AdsCacheData.AdType adType;
    public AdsCacheData.AdSource adSource = AdsCacheData.AdSource.NULL;
    public AdsCacheData.AdCachePosition adCachePosition;
    public boolean loading;
    public boolean finish;
    private boolean showed;

    MyAd(AdsCacheData.AdType adType) {
        this.adType = adType;
    }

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
