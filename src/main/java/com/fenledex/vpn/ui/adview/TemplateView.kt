/*
 * Fills the app's native ad template from a NativeAd and registers its views with the NativeAdView
 * that wraps them. The layout is inflated once in init, where the five views are looked up.
 * setStyles picks the button background and stores the style, and setNativeAd reads that stored
 * style while it copies the ad's texts and icon and binds the views. So setStyles must run before
 * setNativeAd for the body rule to take effect.
 */
package com.fenledex.vpn.ui.adview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.fenledex.vpn.R
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Shows a native ad in the app's template (layout gnt_template_view), styled by
 * NativeTemplateStyle. Binding the ad to its NativeAdView counts its impression and its clicks.
 */
class TemplateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private var styles = NativeTemplateStyle.Builder().build()
    private val nativeAdView: NativeAdView
    private val icon: ImageView
    private val headline: TextView
    private val body: TextView
    private val callToAction: Button

    init {
        LayoutInflater.from(context).inflate(R.layout.gnt_template_view, this, true)
        nativeAdView = findViewById(R.id.native_ad_view)
        icon = findViewById(R.id.iv_ad_icon)
        headline = findViewById(R.id.tv_ad_headline)
        body = findViewById(R.id.tv_ad_body)
        callToAction = findViewById(R.id.btn_ad_action)
    }

    fun setStyles(styles: NativeTemplateStyle) {
        this.styles = styles
        callToAction.setBackgroundResource(
            if (styles.adButtonStyle == 1) R.drawable.button_ad_green else R.drawable.button_submit_blue
        )
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        if (nativeAd == null) return
        headline.text = nativeAd.headline
        body.text = nativeAd.body
        // The body shows only in the full template and only when the ad has body text; for
        // example, adType 0 hides it even when the ad has a body.
        body.visibility = if (styles.adType == 5 && !nativeAd.body.isNullOrEmpty()) View.VISIBLE else View.GONE
        callToAction.text = nativeAd.callToAction
        icon.setImageDrawable(nativeAd.icon?.drawable)
        nativeAdView.headlineView = headline
        nativeAdView.bodyView = body
        nativeAdView.callToActionView = callToAction
        nativeAdView.iconView = icon
        nativeAdView.setNativeAd(nativeAd)
    }
}
