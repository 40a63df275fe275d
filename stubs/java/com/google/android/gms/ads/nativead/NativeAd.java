// Stand-in for com.google.android.gms.ads.nativead.NativeAd (not the real SDK): a placeholder
// native ad (headline "Test ad", a body, a call to action, an advertiser, a plain icon and main
// image). NativeAdView reports its impression and clicks to the loader's AdListener.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;

public class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() { return drawable; }

        public Uri getUri() { return null; }

        public double getScale() { return 1.0; }
    }

    private final AdListener adListener;
    private boolean impressed;
    private boolean destroyed;

    public NativeAd(Context context, AdListener adListener) {
        this.adListener = adListener;
    }

    public String getHeadline() { return "Test ad"; }

    public String getBody() { return "A placeholder ad served on this machine."; }

    public String getCallToAction() { return "Open"; }

    public String getAdvertiser() { return "Local ads"; }

    public String getStore() { return null; }

    public String getPrice() { return null; }

    public Double getStarRating() { return null; }

    public Image getIcon() { return new Image(new ColorDrawable(Color.rgb(0x4A, 0x90, 0xE2))); }

    public MediaContent getMediaContent() { return new MediaContent(new ColorDrawable(Color.rgb(0xDD, 0xE3, 0xEA))); }

    public void destroy() { destroyed = true; }

    /** Called by NativeAdView when the ad is bound to it: one impression per ad. */
    void recordImpression() {
        if (impressed || destroyed) return;
        impressed = true;
        new Handler(Looper.getMainLooper()).post(adListener::onAdImpression);
    }

    /** Called by NativeAdView when one of the ad's asset views is tapped. */
    void performClick() {
        if (destroyed) return;
        adListener.onAdClicked();
        adListener.onAdOpened();
    }
}
