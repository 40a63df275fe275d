/*
 * Keeps loaded interstitial, native and banner ads in the shared App.sLocalCache, keyed by
 * AdsCacheData.AdCachePosition, and treats each entry as stale 30 minutes after the load time
 * stored in its Value. Each public cache accessor calls confirmEnable first, so the cache is
 * created lazily and no setup call is needed. get evicts stale entries, while wasExist only checks
 * presence.
 */
package com.fenledex.vpn.data;

import com.fenledex.vpn.App;
import com.fenledex.vpn.dao.MyBannerAd;
import com.fenledex.vpn.dao.MyInterstitialAd;
import com.fenledex.vpn.dao.MyNativeAd;

import java.util.Date;

public final class AdsMemoryCache {


    /**
     * Creates the shared cache on first use and calls allowUpdate(false) only at that point. Every
     * accessor here runs this first.
     */
    private static void confirmEnable() {
        if (App.sLocalCache == null) {
            App.sLocalCache = new MemoryCache<>();
            App.sLocalCache.allowUpdate(false);
        }
    }

    public static void put(AdsCacheData.AdCachePosition position, Value value) {
        confirmEnable();
        App.sLocalCache.put(position, value);
    }

    /**
     * Returns the entry only while it is no more than 30 minutes old; a stale entry is removed
     * before null is returned. E.g. loaded at 1,000,000 ms, a get at 2,800,001 ms is 1,800,001 ms
     * later, past the 1,800,000 ms limit, and yields null.
     */
    public static Value get(AdsCacheData.AdCachePosition position) {
        confirmEnable();
        Value value = App.sLocalCache.get(position);
        if (value != null && !wasExpired(value.mLoadTime)) {
            return value;
        } else if (value != null && wasExpired(value.mLoadTime)) {
            App.sLocalCache.remove(position);
            return null;
        } else if (value == null) {
            App.sLocalCache.remove(position);
            return null;
        } else {
            return null;
        }
    }

    public static void remove(AdsCacheData.AdCachePosition position) {
        confirmEnable();
        App.sLocalCache.remove(position);
    }

    /**
     * Checks presence only, not age, so this can return true for an entry that get would then
     * discard as expired.
     */
    public static boolean wasExist(AdsCacheData.AdCachePosition position) {
        confirmEnable();
        return App.sLocalCache.contains(position);
    }

    /**
     * Null inputs become an empty id and FB, so a Key's fields are never null and equals never
     * dereferences a null field.
     */
    public static Key generateKey(String adsID, AdsCacheData.AdSource source) {
        adsID = (adsID == null) ? "" : adsID;
        source = (source == null) ? AdsCacheData.AdSource.FB : source;
        return new Key(adsID, source);
    }

    /**
     * Each overload fills exactly one of the three ad fields; the other two stay null.
     */
    public static Value generateValue(MyInterstitialAd myInterstitialAd, long loadTime) {
        return new Value(myInterstitialAd, loadTime);
    }

    public static Value generateValue(MyNativeAd myNativeAd, long loadTime) {
        return new Value(myNativeAd, loadTime);
    }

    public static Value generateValue(MyBannerAd myBannerAd, long loadTime) {
        return new Value(myBannerAd, loadTime);
    }

    /**
     * 全部清除
     */
    public static void clear() {
        confirmEnable();
        App.sLocalCache.clear();
    }

    private static boolean wasExpired(long loadTime) {
        // 30 minutes is 1,800,000 ms, which fits in an int; the test is strictly greater, so an
        // entry exactly 30 minutes old is still valid.
        return new Date().getTime() - loadTime > 1000 * 60 * 30;
    }

    public final static class Key {
        private final String mAdsID;
        private final AdsCacheData.AdSource mAdSource;

        private Key(String adsID, AdsCacheData.AdSource source) {
            mAdsID = adsID;
            mAdSource = source;
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof is false for null, so equals(null) returns false; two distinct Keys are
            // equal when both id and source match.
            if (obj instanceof Key) {
                if (obj == this) {
                    return true;
                } else {
                    Key key = (Key) obj;
                    return mAdsID.equals(key.mAdsID) && mAdSource.equals(key.mAdSource);
                }
            }
            return false;
        }
    }

    public final static class Value implements MemoryCache.IRecycleInterface {
        public MyInterstitialAd mMyInterstitialAd = null;
        public MyNativeAd mMyNativeAD = null;
        public MyBannerAd myBannerAd = null;


        public long mLoadTime = 0L;

        private Value(MyBannerAd myBannerAd, long loadTime) {
            this.myBannerAd = myBannerAd;
            mLoadTime = loadTime;
        }

        private Value(MyInterstitialAd myInterstitialAd, long loadTime) {
            mMyInterstitialAd = myInterstitialAd;
            mLoadTime = loadTime;
        }

        private Value(MyNativeAd myNativeAd, long loadTime) {
            mMyNativeAD = myNativeAd;
            mLoadTime = loadTime;
        }


        /**
         * Does nothing, so no ad object is released when this hook is called.
         */
        @Override
        public void recycle() {
        }
    }

}
