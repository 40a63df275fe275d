// Stand-in for com.google.android.gms.ads.AdView (not the real SDK): a banner whose load, for a
// non-empty ad unit id, shows a plain coloured box with the word "Ad"; an empty id fails the load
// with code 3. Callbacks run on the main looper; the impression is reported once the loaded banner
// is attached to a window, and a tap reports a click and an open.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize = AdSize.BANNER;
    private AdListener adListener = new AdListener() {};
    private boolean loaded;
    private boolean impressed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdSize getAdSize() { return adSize; }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill: empty ad unit id.", "com.google.android.gms.ads"));
                return;
            }
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText("Ad");
            label.setGravity(Gravity.CENTER);
            label.setTextColor(Color.DKGRAY);
            label.setBackgroundColor(Color.rgb(0xDD, 0xE3, 0xEA));
            float density = getResources().getDisplayMetrics().density;
            addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (adSize.getHeight() * density)));
            setOnClickListener(v -> {
                adListener.onAdClicked();
                adListener.onAdOpened();
            });
            loaded = true;
            adListener.onAdLoaded();
            if (isAttachedToWindow()) impression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) impression();
    }

    private void impression() {
        if (impressed) return;
        impressed = true;
        adListener.onAdImpression();
    }

    public void destroy() {
        removeAllViews();
        loaded = false;
    }
}
