/*
 * Shows the post-connection report screen: the server's flag, city, IP and ping, the session
 * duration and traffic totals, live transfer speeds, and one native ad slot. onCreate reads the
 * show type, binds the views, fills the server info from the "connection_data" MMKV store and the
 * totals from AdsCacheData, then tries to bind a cached native ad. It registers as a VpnStatus
 * byte-count listener and a broadcast receiver, and onDestroy removes both. Ad callbacks from
 * BaseAdActivity call showNativeAd or refreshAdData again, with hasAds and failedShow deciding
 * whether that happens.
 */
package com.fenledex.vpn.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ethanhua.skeleton.Skeleton
import com.ethanhua.skeleton.ViewSkeletonScreen
import com.fenledex.vpn.App
import com.fenledex.vpn.R
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.ui.adview.NativeTemplateStyle
import com.fenledex.vpn.ui.adview.TemplateView
import com.fenledex.vpn.ui.view.GlideRoundTransform
import com.fenledex.vpn.utils.GlideApp
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.LogUtils
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.nativead.NativeAd
import com.tencent.mmkv.MMKV

import de.blinkt.openvpn.core.VpnStatus

import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Random

import org.greenrobot.eventbus.EventBus

/**
 * Implements ByteCountListener so VpnStatus can push traffic counts that become the live speed
 * labels.
 */
class ConnectReportsActivity : BaseAdActivity(), VpnStatus.ByteCountListener {

    private var adMobNativeAdView: TemplateView? = null
    private var tvDuration: TextView? = null
    private var llback: LinearLayout? = null
    private var msgReceiver: MsgReceiver? = null
    private var tvDownload: TextView? = null
    private var tvUpload: TextView? = null
    private var tvConnectService: TextView? = null
    private var ivFlag: ImageView? = null
    private var adsRepository: AdsRepository? = null
    private val adLoadManager = AdLoader.getInstance()
    /**
     * Becomes true once a cached native ad is bound; after that onAdLoad and onAdFailed skip
     * showNativeAd, so a shown ad is not swapped out. onDestroy resets it.
     */
    private var hasAds: Boolean = false
    /**
     * Set when the NATIVE4C load fails. It lets showNativeAd fall back to the NATIVE4DC entry even
     * while the VPN is not disconnected.
     */
    private var failedShow: Boolean = false
    private var adFlag = false
    /**
     * Holds the MMKV default "NULL" until initData reads the stored values.
     */
    private var flag = "NULL"
    private var city = "NULL"
    /**
     * The last cache entry that showNativeAd read, either NATIVE4C or NATIVE4DC.
     */
    private var value: AdsMemoryCache.Value? = null
    private var adViewGroup: FrameLayout? = null

    /**
     * 骨架屏
     */
    private var skeletonScreen: ViewSkeletonScreen? = null

    /**
     * 这里暂时有3中显示方式，默认为 0 正常流量显示；1、主动取消连接；2、正常连接遇到错误显示
     */
    private var showType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives 0, the normal traffic view.
        showType = this.intent.getIntExtra(EXTRA_SHOW_TYPE, 0)
        setContentView(R.layout.activity_connect_report)
        // initView must run before initData, refreshData and showNativeAd, because they write
        // through the view fields. A view field that is still null turns those writes into silent
        // no-ops through the ?. calls.
        initProvide()
        initView()

        initData()

        refreshData()
        showNativeAd()

        // Registered after the views exist so updateByteCount has labels to write to; onDestroy
        // removes it.
        VpnStatus.addByteCountListener(this)
    }

    override fun onAdClick(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdClick(position, adCachePosition, type)
        // A click on the native ad only rechecks whether the slot may stay visible; refreshAdData
        // can hide it but never shows it.
        if (type == AdsCacheData.AdType.NATIVEAD) {
            refreshAdData()
        }
    }

    override fun onAdLoad(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdLoad(position, adCachePosition, type)

        if (type == AdsCacheData.AdType.NATIVEAD) {
            // Binds a newly loaded native ad only if none is on screen yet.
            if (!hasAds) {
                refreshAdData()
                showNativeAd()
            }
        }
    }

    override fun onAdShow(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdShow(position, adCachePosition, type)

        // After an ad is shown, a replacement is requested after a delay: 1200 ms for
        // interstitials and 1500 ms for native ads. Handler() posts to the looper of the calling
        // thread.
        if (type == AdsCacheData.AdType.INTERSTITIALAD) {
            //显示后，预加载
            Handler().postDelayed({
                adLoadManager.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD, this)
            }, 1200)
        }
        if (type == AdsCacheData.AdType.NATIVEAD) {
            //显示后，预加载
            Handler().postDelayed({
                adLoadManager.loadAdByType(AdsCacheData.AdType.NATIVEAD, this)
            }, 1500)
        }
    }

    override fun onAdFailed(
        position: AdsCacheData.Position,
        adCachePosition: AdsCacheData.AdCachePosition,
        type: AdsCacheData.AdType
    ) {
        super.onAdFailed(position, adCachePosition, type)
        //C位失败则加载D位
        if (type == AdsCacheData.AdType.NATIVEAD) {
            // Only a NATIVE4C failure triggers the fallback; a NATIVE4DC failure changes nothing
            // here.
            if (adCachePosition == AdsCacheData.AdCachePosition.NATIVE4C) {
                failedShow = true
                if (!hasAds) {
                    showNativeAd()
                }
            }
        }
    }

    private fun initProvide() {
        adsRepository = RepositoryProvider.providerAdsRepository(this)
        msgReceiver = MsgReceiver()
        val filter = IntentFilter()
        filter.addAction(CONNECTREPORT_BROADCAST)
        filter.addAction("fast_pro_connect_time_broadcast")
        filter.addAction("fast_pro_connect_data_statistics")
        // Unregistered in onDestroy. MsgReceiver reacts to the report action and the time action.
        registerReceiver(msgReceiver, filter)
    }

    private fun loadAd() {
        adLoadManager.loadAdByType(AdsCacheData.AdType.INTERSTITIALAD, this)
    }

    private fun initData() {
        val mmkv = MMKV.mmkvWithID("connection_data")
        // Lowercased so it matches the asset file names that loadIcon builds for flags that are
        // not remote.
        flag = mmkv.decodeString("image", "NULL").lowercase(Locale.getDefault())
        city = mmkv.decodeString("city", "NULL").trim()

        ivFlag?.apply {
            loadIcon(this@apply, flag)
        }
        tvConnectService?.apply {
            text = city
        }
        val ip = mmkv.decodeString("server_ip", "NULL").trim()
        findViewById<TextView>(R.id.tv_ip)?.apply {
            text = ip
        }
        // The stored ping has a default of 1000 and is divided by 3. For example, 900 shows as
        // "300ms" and the default shows as "333ms". If the quotient exceeds 1000 (stored value
        // 3003 or more), a random 3 to 107 ms is shown instead, since nextInt(105) + 3 covers
        // 3..107.
        val speed = mmkv.decodeInt("ping", 1000)
        val tempPing = speed / 3
        if (tempPing > 1000) {
            val random = Random().nextInt(105) + 3
            findViewById<TextView>(R.id.tv_ping)?.apply {
                text = "${random}ms"
            }
        } else {
            findViewById<TextView>(R.id.tv_ping)?.apply {
                text = "${tempPing}ms"
            }
        }
    }

    private fun showNativeAd() {
        // The ad slot needs three things: the position config allows CONNECTREPORTAD, the
        // "ad_can_show" setting (default true) is on, and the user is not SUBUSER.
        val showAds = MMKV
            .mmkvWithID("vpn_settings")
            .decodeBool("ad_can_show", true)
        if (Utils.checkAdShowConfig(AdsCacheData.Position.CONNECTREPORTAD)) {
            if (showAds && !AdsCacheData.SUBUSER) {
                adsRepository = AdsRepository.getInstance(this)
                val cWasExist = AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.NATIVE4C)
                val dWasExist = AdsMemoryCache.wasExist(AdsCacheData.AdCachePosition.NATIVE4DC)
                // With neither cache slot filled, the skeleton and the whole ad group are hidden,
                // and the code falls through to the loadAd call in the else branch.
                if (!cWasExist && !dWasExist) {
                    skeletonScreen?.hide()
                    adViewGroup?.visibility = View.GONE
                }
                var adMobNativeAd: NativeAd? = null
                // The C slot is tried first. An entry is used only if it has finished loading and
                // has not been shown. Its loader is tagged with this screen's position, and the
                // template gets the configured button style (default 2) and adType 5. The return
                // then skips the D slot.
                if (cWasExist) {
                    value = AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4C)
                    value?.let {
                        it.mMyNativeAD?.adMobNativeAd?.let { ad ->
                            if (it.mMyNativeAD.isFinish() && !it.mMyNativeAD.isShowed()) {
                                adViewGroup?.visibility = View.VISIBLE
                                adMobNativeAdView?.visibility = View.VISIBLE
                                LogUtils.d(TAG, "进入Admob原生流程")
                                value?.mMyNativeAD?.nativeAdLoader?.position =
                                    AdsCacheData.Position.CONNECTREPORTAD
                                adMobNativeAd = value?.mMyNativeAD?.adMobNativeAd
                                val adButtonStatus =
                                    (Utils.getPositionAdsInfo(AdsCacheData.Position.CONNECTREPORTAD)?.adButtonStatus
                                        ?: 2)
                                val template =
                                    NativeTemplateStyle.Builder().build().apply {
                                        adButtonStyle = adButtonStatus
                                        adType = 5
                                    }
                                adMobNativeAdView?.setStyles(template)
                                adMobNativeAdView?.setNativeAd(adMobNativeAd)
                                skeletonScreen?.hide()
                                hasAds = true
                                return
                            }
                        }
                    }
                    // The C entry exists but cannot be shown, so an interstitial is requested and
                    // the D slot is still checked below.
                    loadAd()
                }
                // The D slot is eligible only when the VPN is disconnected or the C load has
                // failed before. Otherwise it goes to the else branch, which only calls loadAd.
                if (dWasExist && (App.connection_status == GlobalContent.ConnectStatus.DISCONNECTED || failedShow)) {
                    value = AdsMemoryCache.get(AdsCacheData.AdCachePosition.NATIVE4DC)
                    value?.let {
                        it.mMyNativeAD?.adMobNativeAd?.let { dc ->
                            if (it.mMyNativeAD.isFinish() && !it.mMyNativeAD.isShowed()) {
                                adViewGroup?.visibility = View.VISIBLE
                                adMobNativeAdView?.visibility = View.VISIBLE
                                LogUtils.d(TAG, "进入Admob原生流程")
                                value?.mMyNativeAD?.nativeAdLoader?.position =
                                    AdsCacheData.Position.CONNECTREPORTAD
                                adMobNativeAd = value?.mMyNativeAD?.adMobNativeAd
                                val template =
                                    NativeTemplateStyle.Builder().build().apply {
                                        adButtonStyle =
                                            (Utils.getPositionAdsInfo(AdsCacheData.Position.CONNECTREPORTAD)?.adButtonStatus
                                                ?: 2)
                                        adType = 5
                                    }
                                adMobNativeAdView?.setStyles(template)
                                adMobNativeAdView?.setNativeAd(adMobNativeAd)
                                skeletonScreen?.hide()
                                hasAds = true
                                return
                            }
                        }
                    }
                    loadAd()
                } else {
                    loadAd()
                }
            }
        }
    }

    /**
     * Hides the ad views when the position config forbids ads or the user is SUBUSER. When ads are
     * allowed it leaves visibility as it is.
     */
    private fun refreshAdData() {
        if (Utils.checkAdShowConfig(AdsCacheData.Position.CONNECTREPORTAD)) {
            if (AdsCacheData.SUBUSER) {
                adViewGroup?.visibility = View.GONE
                adMobNativeAdView?.visibility = View.GONE
            }
        } else {
            adViewGroup?.visibility = View.GONE
            adMobNativeAdView?.visibility = View.GONE
        }
    }

    private fun initView() {
        llback = findViewById(R.id.ll_back)
        ivFlag = findViewById(R.id.iv_flag)
        tvDuration = findViewById(R.id.tv_connect_duration)
        tvDownload = findViewById(R.id.tvDownload)
        tvUpload = findViewById(R.id.tvUpload)
        tvConnectService = findViewById(R.id.tv_connect_service)
        adMobNativeAdView = findViewById(R.id.ad_template)
        adViewGroup = findViewById(R.id.adview_group)
        // A shimmer placeholder covers the ad area until showNativeAd binds an ad or finds nothing
        // cached.
        findViewById<ConstraintLayout>(R.id.adview4max)?.let {
            skeletonScreen = Skeleton.bind(it)
                .load(R.layout.layout_skeleton_screen)
                .duration(1000)
                .shimmer(true)
                .angle(30)
                .show()
        }
        // 0 shows the traffic data, 1 the cancel message and 2 the error message. Any other value
        // leaves the layout as inflated and the title unchanged.
        when (showType) {
            0 -> {
                findViewById<ConstraintLayout>(R.id.cl_info)?.visibility = View.GONE
                findViewById<LinearLayout>(R.id.cl_data)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_cr_title)?.text =
                    getString(R.string.string_connect_report_title)
            }

            1 -> {
                findViewById<ConstraintLayout>(R.id.cl_info)?.visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.cl_data)?.visibility = View.GONE
                findViewById<TextView>(R.id.tv_cr_title)?.text =
                    getString(R.string.string_error_cancel_title)
                findViewById<TextView>(R.id.tv_1)?.text = getString(R.string.string_error_cancel)
                // Retry posts a MessageEvent naming ChooseActivity on the default EventBus and
                // closes this screen. Change node starts ChooseActivity directly instead.
                findViewById<TextView>(R.id.tv_retry_connect)?.setOnClickListener {
                    EventBus.getDefault().post(MessageEvent(true, ChooseActivity::class.java))
                    finish()
                }
                findViewById<TextView>(R.id.tv_change_node)?.setOnClickListener {
                    adFlag = true
                    this@ConnectReportsActivity.startActivity(
                        Intent(
                            this@ConnectReportsActivity,
                            ChooseActivity::class.java
                        )
                    )
                    finish()
                }
            }

            2 -> {
                findViewById<LinearLayout>(R.id.cl_data)?.visibility = View.GONE
                findViewById<ConstraintLayout>(R.id.cl_info)?.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_cr_title)?.text =
                    getString(R.string.string_dialog_error_title)
                findViewById<TextView>(R.id.tv_1)?.text =
                    getString(R.string.string_error_sorry)
                findViewById<TextView>(R.id.tv_retry_connect)?.setOnClickListener {
                    EventBus.getDefault().post(MessageEvent(true, ChooseActivity::class.java))
                    finish()
                }
                findViewById<TextView>(R.id.tv_change_node)?.setOnClickListener {
                    adFlag = true
                    this@ConnectReportsActivity.startActivity(
                        Intent(
                            this@ConnectReportsActivity,
                            ChooseActivity::class.java
                        )
                    )
                    finish()
                }
            }
        }
        llback?.apply {
            this.setOnClickListener {
                finish()
            }
        }
    }

    private fun refreshData() {
        // Reads shared values from AdsCacheData. MsgReceiver calls this again on each time
        // broadcast, so the duration and totals keep up while the screen is open.
        tvDuration?.text = AdsCacheData.StringCountDownForReport
        findViewById<TextView>(R.id.tvUploadTotal)?.text = Utils.byteToMB(AdsCacheData.upload)
        findViewById<TextView>(R.id.tvDownloadTotal)?.text = Utils.byteToMB(AdsCacheData.download)
    }

    /**
     * The url is kept in the view's tag, so a repeat call with the same value does no work. A
     * value containing "http" loads through Glide. Any other value loads from assets, and if that
     * asset is missing nothing is loaded, so the view keeps its current drawable and the error
     * drawable is not used.
     */
    private fun loadIcon(imageView: ImageView, url: String?) {
        if (url == null) {
            return
        }
        if (imageView.tag != null && imageView.tag as String == url) {
            return
        }
        imageView.tag = url
        if (url.contains("http")) {
            // Remote resources, loading with Glide
            GlideApp.with(this)
                .load(url)
                .error(R.drawable.ic_logo_app)
                .transform(GlideRoundTransform(this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15))
                .into(imageView)
        } else {
            // If the image is not remote, read it as a Bitmap from the assets
            val imagePath = url.lowercase(Locale.getDefault()) // resource file name
            val bitmap = getAssetsImage(imagePath)
            if (bitmap != null) {
                GlideApp.with(this)
                    .load(bitmap)
                    .error(R.drawable.ic_logo_app)
                    .transform(GlideRoundTransform(this, 8, 0, 1, resources.getColor(R.color.gnt_gray), 15))
                    .into(imageView)
            }

        }
    }

    private fun getAssetsImage(country: String): Bitmap? {
        var bitmap: Bitmap?
        try {
            val stream: InputStream = assets.open("flags/$country@3x.png")
            bitmap = stream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
            bitmap = null
        }
        return bitmap
    }

    /**
     * Clears the ad guards and removes the listener and receiver registered in onCreate and
     * initProvide.
     */
    override fun onDestroy() {
        super.onDestroy()
        hasAds = false
        failedShow = false
        VpnStatus.removeByteCountListener(this)
        msgReceiver?.let { unregisterReceiver(it) }
    }

    override fun finish() {
        super.finish()
        if (adFlag) {
            return
        }
        adFlag = true
    }

    /**
     * A report broadcast closes the screen only when its close extra is true; the time broadcast
     * only refreshes the totals.
     */
    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (CONNECTREPORT_BROADCAST == action) {
                if (intent.getBooleanExtra(CONNECTREPORT_CLOSE, false)) {
                    finish()
                }
            } else if ("fast_pro_connect_time_broadcast" == action) {
                refreshData()
            }
        }
    }

    /**
     * Only the diff values are shown, each with a "/s" suffix; the running totals `in` and `out`
     * are not used. post() makes the text change run on the UI thread whatever thread calls this.
     */
    override fun updateByteCount(`in`: Long, out: Long, diffIn: Long, diffOut: Long) {
        tvDownload?.post {
            tvDownload?.text = "${Utils.byteToMB(diffIn)}/s"
        }
        tvUpload?.post {
            tvUpload?.text = "${Utils.byteToMB(diffOut)}/s"
        }
    }

    companion object {
        /**
         * The action and extra names that MsgReceiver matches; the ad position events in this file
         * are logged under TAG.
         */
        const val CONNECTREPORT_BROADCAST = "fp_connect_report_broadcast"
        const val CONNECTREPORT_CLOSE = "fp_connect_report_close"
        const val EXTRA_SHOW_TYPE = "extra_show_type"
        const val TAG = "ADS_CRA_"
    }
}
