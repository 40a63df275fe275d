package com.fenledex.vpn.ui.adview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * The home screen's native ad slot: shows the one ad view put into it.
 */
class MyLLAddViewOnLayoutView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    fun addAdView(adView: View) {
        (adView.parent as? ViewGroup)?.removeView(adView)
        removeAllViews()
        addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        visibility = View.VISIBLE
    }
}
