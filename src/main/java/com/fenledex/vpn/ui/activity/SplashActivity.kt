/*
 * Runs the launch screen: it shows a tip image, stops that view's animation after one second, and
 * at 1.5 seconds calls showSplashAd and finishes. The ad callbacks inherited from BaseAdActivity
 * log each event. After a splash ad is shown, they schedule an interstitial load 1.2 seconds later
 * on the same view. Finishing unregisters this activity from AdsStatus, and the back key is
 * ignored while the screen is up.
 */
package com.fenledex.vpn.ui.activity

import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.navigation.NavController
import com.fenledex.vpn.R
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.ui.view.RenderingView
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.StatusBarUtil

class SplashActivity : BaseAdActivity() {

    private var navController: NavController? = null
    private var adLoadManager: AdLoader = AdLoader.getInstance()

    override fun onAdLoad(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdLoad(position, adCachePosition, type)
        LogUtils.d("ADS_S_","-----loaded----$adCachePosition")
    }

    override fun onAdShow(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdShow(position, adCachePosition, type)
        LogUtils.d("ADS_S_","-----show----$adCachePosition")
        // The delay is posted on the view, so if iv_message is not found, no interstitial load is
        // scheduled.
        findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
            adLoadManager.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD, this)
        },1200)
    }

    override fun onAdClose(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdClose(position, adCachePosition, type)
        LogUtils.d("ADS_S_","-----close----$adCachePosition")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.d("APP_SPLA", "启动--SPLA")
        setContentView(R.layout.splash_fragment)
        setBarColor()
        findViewById<RenderingView>(R.id.iv_message)?.setImageBitmap(
            BitmapFactory.decodeResource(
                resources,
                R.drawable.ic_splash_tips
            )
        )
        findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
            findViewById<RenderingView>(R.id.iv_message)?.endAnimation()
        }, 1000)
        // Both delays run from onCreate, so the animation stops 500 ms before the screen closes.
        findViewById<RenderingView>(R.id.iv_message)?.postDelayed({
            showSplashAd()
            finish()
        }, 1500)
    }

    /**
     * Left empty so the back key cannot close the splash screen before its timers run.
     */
    override fun onBackPressed() {

    }

    private fun setBarColor() {
        // Any failure while setting the status bar is only printed, so the splash screen still
        // starts.
        try {
            window?.statusBarColor = resources.getColor(R.color.colorBackground)
            StatusBarUtil.setStatusBarDarkMode(this, 3)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showSplashAd() {
        // For subscribed users this finishes early; the caller finishes anyway right after, so
        // non-subscribers also leave the screen.
        if (AdsCacheData.SUBUSER)
            finish()
    }


    override fun finish() {
        super.finish()
        // Removing the listener on finish stops AdsStatus from calling back into a closing
        // activity.
        AdsStatus.removeStateListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
