package com.fenledex.vpn.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The home screen's drawer (its entries are its children in home_fragment): it takes the whole
 * width of the screen instead of the drawer's usual width.
 */
class UBFullScreenNavigationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenWidth = MeasureSpec.makeMeasureSpec(resources.displayMetrics.widthPixels, MeasureSpec.EXACTLY)
        super.onMeasure(screenWidth, heightMeasureSpec)
    }
}
