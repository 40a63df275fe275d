package com.fenledex.vpn.dao;

import com.fenledex.vpn.adsmanager.NativeAdLoader;
import com.fenledex.vpn.data.AdsCacheData;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * A native ad in an ad cache slot: what was asked for, its load state, its loader (whose position
 * a screen showing it may set) and the loaded ad.
 */
public class MyNativeAd extends MyAd {
    public NativeAdLoader nativeAdLoader;
    public NativeAd adMobNativeAd;

    public MyNativeAd() {
        super(AdsCacheData.AdType.NATIVEAD);
    }
}
