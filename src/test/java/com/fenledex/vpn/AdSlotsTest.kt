package com.fenledex.vpn

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.fenledex.vpn.adapter.AdsGetConfigStatus
import com.fenledex.vpn.adapter.AdsStatus
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.AdLoadListener
import com.fenledex.vpn.api.AdsConfigListener
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.dao.PositionAdsInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.AdsCacheData.*
import com.fenledex.vpn.data.AdsCacheData.AdCachePosition.*
import com.fenledex.vpn.data.AdsCacheData.Position.*
import com.fenledex.vpn.data.AdsMemoryCache
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.ui.activity.ConnectReportsActivity
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.ui.fragment.main.HomeFragment
import com.fenledex.vpn.utils.ACache
import com.fenledex.vpn.utils.GlobalContent.ConnectStatus
import com.fenledex.vpn.utils.Utils
import com.google.android.gms.ads.AdView
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.OpenVPNService
import org.greenrobot.eventbus.EventBus
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.strongswan.android.logic.VpnStateService
import java.time.Duration

private const val DAY = 24 * 3600_000L
private val OPENVPN = OpenVPNService::class.java.name

/**
 * Issue 8: the ad slots through AdLoader, adsmanager and the AdMob stand-in against the
 * replacement server's ad list, and the rules they rest on (Utils, AdsMemoryCache).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AdSlotsTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private val loader get() = AdLoader.getInstance()
    private val built = ArrayList<ActivityController<*>>()
    private var op: ServiceController<OpenVPNService>? = null

    @Before fun reset() {
        // the repository keeps the first test's context (and so its cache dir)
        ConfigRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        App.sLocalCache = null
    }

    @After fun tearDown() {
        built.reversed().forEach { it.pause().stop().destroy() }
        AdsCacheData.SUBUSER = false
        HomeFragment.bannerAdShowed = false
        App.connection_status = ConnectStatus.DISCONNECTED
    }

    @Test fun homeBannerAndInterstitialsAtConnectDisconnectAndBack() {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VpnStateService::class.java), Robolectric.setupService(VpnStateService::class.java).onBind(null))
        val main = build(MainActivity::class.java)
        // the server's ad list became the position records; the banner fills the home slot and counts
        val bannerSlot = main.findViewById<ViewGroup>(R.id.ll_adview)
        val city = main.findViewById<TextView>(R.id.tv_city)
        assertTrue(idleUntil { bannerSlot.getChildAt(0) is AdView && shows(MAINBANNERAD) == 1 && city.text.toString() == "New York" })
        assertEquals("local/home-banner", (bannerSlot.getChildAt(0) as AdView).adUnitId)
        // a tap on the banner counts one click
        assertTrue(bannerSlot.getChildAt(0).performClick())
        assertEquals(1, Utils.getPositionAdsInfo(MAINBANNERAD)!!.adsClickTimes)
        // connect: the interstitial preloaded in the DC slot shows for CONNECTAD
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) })
        main.findViewById<View>(R.id.iv_main_connect).performClick()
        assertTrue(idleUntil { App.connection_status == ConnectStatus.CONNECTED && shows(CONNECTAD) == 1 })
        // the next one waits in the C slot; disconnect shows it and opens the report
        assertTrue(idleUntil { finished(INTERSTITIAL4C) })
        main.findViewById<View>(R.id.iv_main_connect).performClick()
        assertTrue(idleUntil { shows(DISCONNECTAD) == 1 })
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }
            .any { it.component?.className == ConnectReportsActivity::class.java.name })
        // back from a screen: the back interstitial
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) })
        EventBus.getDefault().post(MessageEvent(true, BACKAD))
        assertTrue(idleUntil { shows(BACKAD) == 1 })
        assertEquals(listOf(1, 1), listOf(shows(CONNECTAD), shows(DISCONNECTAD)))
    }

    @Test fun reportNativeAdReplacesSkeletonWhenLoaded() {
        adConfig()
        val controller = Robolectric.buildActivity(ConnectReportsActivity::class.java,
            Intent(app, ConnectReportsActivity::class.java).putExtra(ConnectReportsActivity.EXTRA_SHOW_TYPE, 0))
        built.add(controller)
        loader.loadAdByType(AdType.NATIVEAD)
        // registered before the report, so it sees the screen as the load ends, before the report does
        var skeletonWhileLoading = false
        val probe = object : AdLoadListener {
            override fun onStateChange(state: AdLoadListener.State, position: Position, adCachePosition: AdCachePosition, type: AdType) {
                if (state == AdLoadListener.State.LOADED && type == AdType.NATIVEAD) skeletonWhileLoading = controller.get().findViewById<View>(R.id.ad_template) == null
            }
        }
        AdsStatus.addStateListener(probe)
        val report = controller.setup().get()
        AdsStatus.removeStateListener(probe)
        assertTrue("the skeleton stands in the ad card's place while the ad loads", skeletonWhileLoading)
        // LOADED reached the report's onAdLoad hook, which bound the ad; its impression counts
        assertTrue(idleUntil { shows(CONNECTREPORTAD) == 1 })
        assertEquals(View.VISIBLE, report.findViewById<View>(R.id.ad_template).visibility)
        assertEquals("Test ad", report.findViewById<TextView>(R.id.tv_ad_headline).text.toString())
        // SHOWED reaches onAdShow: the shown ad is replaced by a fresh one
        assertTrue(idleUntil { AdsMemoryCache.get(NATIVE4DC)?.mMyNativeAD?.let { it.isFinish && !it.isShowed } == true })
    }

    @Test fun failedBannerFreesItsSlotAndHomeShowsNativeAd() {
        cacheAdConfig(ad(MAINBANNERAD, AdType.BANNERAD, ""), ad(CONNECTREPORTAD, AdType.NATIVEAD, "local/report-native"))
        val main = build(MainActivity::class.java)
        val nativeSlot = main.findViewById<ViewGroup>(R.id.ll_adview_native)
        assertTrue(idleUntil { nativeSlot.childCount == 1 })
        assertEquals("Test ad", nativeSlot.findViewById<TextView>(R.id.tv_ad_headline).text.toString())
        assertFalse(AdsMemoryCache.wasExist(BANNER4NORMAL))
        assertEquals(0, main.findViewById<ViewGroup>(R.id.ll_adview).childCount)
    }

    @Test fun dailyLimitsNewDayAndThirtyMinuteExpiry() {
        AdsMemoryCache.clear() // before anything is cached
        cacheAdConfig(ad(CONNECTAD, AdType.INTERSTITIALAD, "local/connect-interstitial", maxShows = 1))
        adConfig()
        val host = build(Activity::class.java)
        loader.loadAdByType(AdType.INTERSTITIALAD)
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) })
        loader.showInterstitialAd(CONNECTAD, host)
        assertTrue(idleUntil { shows(CONNECTAD) == 1 })
        // the position's one show a day is used up: nothing more loads for it
        assertFalse(Utils.checkAdShowConfig(CONNECTAD))
        loader.loadAdByType(AdType.INTERSTITIALAD)
        assertFalse(AdsMemoryCache.wasExist(INTERSTITIAL4DC))
        adConfig() // the ad list applied again (the next start) keeps today's count
        assertFalse(Utils.checkAdShowConfig(CONNECTAD))
        // a new day: yesterday's count no longer counts, a show starts today's from 1
        record(CONNECTAD) { it.adsShowTimeFlag -= DAY }
        assertTrue(Utils.checkAdShowConfig(CONNECTAD))
        loader.loadAdByType(AdType.INTERSTITIALAD)
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) })
        // an ad cached over 30 minutes ago is dropped unshown and a fresh one loads in its place
        val old = AdsMemoryCache.get(INTERSTITIAL4DC)!!
        old.mLoadTime -= 31 * 60_000L
        loader.showInterstitialAd(CONNECTAD, host)
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) && AdsMemoryCache.get(INTERSTITIAL4DC) !== old })
        assertFalse(old.mMyInterstitialAd.isShowed)
        loader.showInterstitialAd(CONNECTAD, host)
        assertTrue(idleUntil { Utils.getPositionAdsInfo(CONNECTAD)!!.adsShowTimeFlag > System.currentTimeMillis() - 60_000 })
        assertEquals(1, shows(CONNECTAD))
        // the day's clicks over all positions reach the daily limit (5); the next day they count as 0
        val settings = MMKV.mmkvWithID("vpn_settings")
        settings.encode("ad_click_times", 5)
        settings.encode("save_time_in_millis", System.currentTimeMillis())
        record(CONNECTAD) { it.adsShowTimeFlag -= DAY }
        assertFalse(Utils.checkAdShowConfig(CONNECTAD))
        settings.encode("save_time_in_millis", System.currentTimeMillis() - DAY)
        assertTrue(Utils.checkAdShowConfig(CONNECTAD))
    }

    @Test fun subscriberGetsNoAds() {
        adConfig()
        val host = build(Activity::class.java)
        loader.loadAdByType(AdType.INTERSTITIALAD)
        assertTrue(idleUntil { finished(INTERSTITIAL4DC) })
        AdsCacheData.SUBUSER = true
        loader.showInterstitialAd(CONNECTAD, host)
        listOf(AdType.BANNERAD, AdType.NATIVEAD).forEach { loader.loadAdByType(it) }
        idleUntil(1000) { false }
        assertEquals(0, shows(CONNECTAD))
        assertEquals(listOf(INTERSTITIAL4DC), AdCachePosition.values().filter { AdsMemoryCache.wasExist(it) })
    }

    private fun <T : Activity> build(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { built.add(it) }.setup().get()

    /** The ad list from the server (or the app's cached copy of it) into the position records. */
    private fun adConfig() {
        var ready = false
        val probe = object : AdsConfigListener {
            override fun onStateChange(state: AdsConfigListener.State) { ready = ready || state == AdsConfigListener.State.FINISH }
        }
        AdsGetConfigStatus.addStateListener(probe)
        loader
        ConfigRepository.getInstance(app).getAdsConfig()
        assertTrue(idleUntil { ready })
        AdsGetConfigStatus.removeStateListener(probe)
    }

    private fun cacheAdConfig(vararg ads: String) = ACache.get(app)
        .put("fast_pro_ads_config", """{"status":200,"data":{"adsPlatform":0,"ads":[${ads.joinToString(",")}]}}""", 3600)

    private fun ad(position: Position, type: AdType, id: String, maxShows: Int = 20) =
        """{"adsPosition":${position.value},"adsPlatform":0,"adsType":${type.value},"adsId":"$id","maxShowNum":$maxShows,"maxClickNum":3}"""

    private fun record(position: Position, change: (PositionAdsInfo) -> Unit) {
        val info = Utils.getPositionAdsInfo(position)!!.also(change)
        MMKV.mmkvWithID("fp_admob_ads_settings").encode(position.name, JSON.toJSONString(info))
    }

    private fun shows(position: Position) = Utils.getPositionAdsInfo(position)?.adsShowTimes ?: 0

    private fun finished(slot: AdCachePosition) = AdsMemoryCache.get(slot)?.mMyInterstitialAd?.isFinish == true

    private fun idleUntil(ms: Long = 12_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == OPENVPN }.forEach { i ->
                (op ?: Robolectric.buildService(OpenVPNService::class.java, i).create().also { op = it }).withIntent(i).startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return done()
    }
}
