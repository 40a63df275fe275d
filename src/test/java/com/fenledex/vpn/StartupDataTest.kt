/*
 * Checks what the app fetches at start-up: the node list and default node, the token, config
 * limits and flags, ad positions and the one-time install upload. It also checks the fallbacks
 * when the server fails or answers badly. Tests call ConfigRepository, SplashModel and
 * MainActivity directly, wait on MMKV values or screen text through idleUntil, and read back MMKV
 * stores and the requests the TestServer recorded. setUp clears ConfigRepository's kept instance
 * and writes an ANDROID_ID before each test. tearDown empties the static token and the ad and peer
 * lists.
 */
package com.fenledex.vpn

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenledex.vpn.admob.AdLoader
import com.fenledex.vpn.api.TKInfoListenerInterface
import com.fenledex.vpn.api.onInitAppConfigFinish
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.repository.AdsRepository
import com.fenledex.vpn.repository.ConfigRepository
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.ui.activity.AboutActivity
import com.fenledex.vpn.ui.activity.BaseAdActivity
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.Utils
import com.fenledex.vpn.viewmodel.SplashModel
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Collections

/** Issue 3: the start-up data from the app's server (the replacement server in stubs/server). */
@RunWith(RobolectricTestRunner::class)
class StartupDataTest {
    @get:Rule val server = TestServer()
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * This is a getter, so each read opens the vpn_settings store by its ID; the config tests read
     * the limits from there.
     */
    private val settings get() = MMKV.mmkvWithID("vpn_settings")

    /** A screen that counts the ad config's FINISH. */
    class ConfigReadyProbe : BaseAdActivity() {
        var ready = 0
        override fun onAdConfigReady() { ready++ }
    }

    @Before
    fun setUp() {
        // A device has one Application; Robolectric makes one a test, and the repository keeps the first.
        ConfigRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Robolectric's host gives no ANDROID_ID, so a fixed one is written, and the install test
        // expects it in the upload body.
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b680")
    }

    @After
    fun tearDown() {
        // The token is static, and clearing it keeps the start-up test's wait on a non-null token
        // meaningful.
        GetSomeUniqueKeys.token = null
        AdsCacheData.adsInfoList = ArrayList()
        AdsCacheData.peersInfoList = ArrayList()
    }

    @Test
    fun startUpKeepsNodeListDefaultNodeAndToken() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val city = main.get().findViewById<TextView>(R.id.tv_city)
        // Waits for both the default node's city on screen and the token, which come from separate
        // requests.
        idleUntil { city.text.toString() == "New York" && GetSomeUniqueKeys.token != null }
        assertEquals("New York", city.text.toString())
        // peersInfoList holds the five top-level entries, while the saved default node, 101, is a
        // child inside one of them.
        assertEquals(listOf("100", "200", "300", "400", "500"), AdsCacheData.peersInfoList.map { it.id })
        val node = MMKV.mmkvWithID("connection_data")
        assertEquals("101", node.decodeString("id"))
        assertEquals("127.0.0.2", node.decodeString("ip"))
        // the server's token goes out with the next request
        val seen = Collections.synchronizedList(ArrayList<Pair<String, String?>>())
        val tiny = tinyServer("{}", seen)
        // This cfg request is made after the token exists, and the test expects it to carry that
        // token.
        ConfigRepository.getInstance(app).getConfig()
        idleUntil { seen.any { it.first.endsWith("appProduct/cfg") } }
        assertEquals(GetSomeUniqueKeys.token, seen.first { it.first.endsWith("appProduct/cfg") }.second)
        tiny.stop(0)
        main.pause().stop().destroy()
    }

    @Test
    fun configStoresLimitsAndFlags() {
        ConfigRepository.getInstance(app).getConfig()
        idleUntil { settings.containsKey("ad_impress_limit") }
        assertEquals(30, settings.decodeInt("ad_impress_limit"))
        assertEquals(5, settings.decodeInt("ad_click_limit"))
        assertEquals(60, settings.decodeInt("auto_refresh_ads_time"))
        assertEquals("KP,CU", settings.decodeString("block_country"))
        assertFalse(AppConfiguration.getFilterFlow())
    }

    @Test
    fun adConfigWritesPositionRecordsAndReachesConfigReady() {
        AdLoader.getInstance() // as the home screen and splash create it: it turns SUCCESS into records and FINISH
        // The probe is set up before the request, so it is already live when the FINISH arrives.
        val probe = Robolectric.buildActivity(ConfigReadyProbe::class.java).setup()
        val repository = ConfigRepository.getInstance(app)
        repository.getAdsConfig()
        idleUntil { probe.get().ready == 1 }
        // One ad list reply yields six position records.
        assertEquals(6, AdsCacheData.adsInfoList.size)
        val connect = Utils.getPositionAdsInfo(AdsCacheData.Position.CONNECTAD)!!
        assertEquals("local/connect-interstitial", connect.adsId)
        assertEquals(10, connect.adsShowTimesLimit)
        assertEquals("local/home-banner", Utils.getPositionAdsInfo(AdsCacheData.Position.MAINBANNERAD)!!.adsId)
        // within the hour the kept reply serves again, with no second request
        AdsCacheData.adsInfoList = ArrayList()
        repository.getAdsConfig()
        // ready reaching 2 shows that the kept reply still ends in FINISH.
        idleUntil { probe.get().ready == 2 }
        assertEquals(6, AdsCacheData.adsInfoList.size)
        // The server log shows a single ad/list request across both rounds.
        assertEquals(1, File(server.recordsDir, "server.log").readLines().count { "ad/list" in it })
        probe.pause().stop().destroy()
    }

    @Test
    fun installUploadSentOnlyOnce() {
        val repository = ConfigRepository.getInstance(app)
        repository.updateIds()
        // The default of true means an absent key counts as not yet uploaded.
        idleUntil { !MMKV.defaultMMKV().decodeBool("vpn_upload_tag", true) }
        val body = server.records("install").single().getJSONObject("body")
        assertEquals("5f3a9c21d7e4b680", body.getString("androidId"))
        assertEquals(GetSomeUniqueKeys.getUniqueId(app), body.getString("deviceId"))
        assertEquals("10081", body.getString("appId"))
        repository.updateIds() // the next start
        // A fixed two-second idle, because the test is waiting for something that must not happen.
        idleUntil(2_000) { false }
        assertEquals(1, server.records("install").size)
    }

    @Test
    fun savedConfigReplayedWhenServerIsDown() {
        ConfigRepository.getInstance(app).getConfig()
        idleUntil { settings.containsKey("ad_impress_limit") }
        settings.encode("ad_impress_limit", 1)
        settings.encode("block_country", "")
        server.stop()
        ConfigRepository.getInstance(app).getConfig()
        idleUntil { settings.decodeInt("ad_impress_limit") == 30 }
        assertEquals(30, settings.decodeInt("ad_impress_limit"))
        assertEquals("KP,CU", settings.decodeString("block_country"))
    }

    @Test
    fun savedNodeKeptAtStart() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val model = SplashModel(activity.get(), ConnectRepository.getInstance(), AdsRepository.getInstance(app),
            ConfigRepository.getInstance(app))
        val node = MMKV.mmkvWithID("connection_data")
        // a group without children is a node itself; a child may sit in any group
        for ((id, city, ip) in listOf(Triple("300", "Germany", "127.0.0.5"), Triple("201", "Tokyo", "127.0.0.4"))) {
            node.encode("id", id)
            // Blanking the city shows that the values come from the node list and not from an
            // earlier save.
            node.encode("city", "")
            val done = ArrayList<onInitAppConfigFinish.STATUS>()
            model.initAppConfig(object : onInitAppConfigFinish {
                override fun onFinish(status: onInitAppConfigFinish.STATUS) { done.add(status) }
            })
            idleUntil { done.isNotEmpty() }
            assertEquals(listOf(onInitAppConfigFinish.STATUS.SUCCESS), done)
            assertEquals(id, node.decodeString("id"))
            assertEquals(city, node.decodeString("city"))
            assertEquals(ip, node.decodeString("ip"))
        }
        activity.pause().stop().destroy()
    }

    @Test
    fun failedNodeListShowsNetworkErrorDialogWhoseOkExits() {
        val tiny = tinyServer("""{"status":200,"data":[]}""", ArrayList())
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val decor = main.get().window.decorView
        // The dialog is found through its OK button inside the main decor view.
        idleUntil { decor.findViewById<View>(R.id.tv_ok) != null }
        assertTrue(texts(decor).contains(app.getString(R.string.string_dialog_network_title)))
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup()
        decor.findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(main.get().isFinishing && about.get().isFinishing)
        assertFalse(texts(decor).contains(app.getString(R.string.string_dialog_network_title)))
        tiny.stop(0)
        about.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun nodeListFailuresReportErrorOnceAndBadTokenReplyGivesNoToken() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val model = SplashModel(activity.get(), ConnectRepository.getInstance(), AdsRepository.getInstance(app),
            ConfigRepository.getInstance(app))
        // a reply that is not JSON, a status other than 200, no server at all
        for (reply in listOf("not json", """{"status":500}""", null)) {
            // In the null case the tiny server is started and stopped at once, so the requests
            // find no server.
            val tiny = tinyServer(reply ?: "", ArrayList())
            if (reply == null) tiny.stop(0)
            val done = ArrayList<onInitAppConfigFinish.STATUS>()
            model.initAppConfig(object : onInitAppConfigFinish {
                override fun onFinish(status: onInitAppConfigFinish.STATUS) { done.add(status) }
            })
            // Starts as a non-null marker, so the wait can tell a null answer apart from no answer
            // yet.
            var token: String? = "none yet"
            ConfigRepository.getInstance(app).getToken(object : TKInfoListenerInterface {
                override fun getTKInfo(tkInfo: String?) { token = tkInfo }
            })
            idleUntil { done.isNotEmpty() && token == null }
            idle(500)
            // The reply is passed as the assertion message, so a failure names the case that
            // failed.
            assertEquals(reply, listOf(onInitAppConfigFinish.STATUS.ERROR), done)
            assertNull(token)
            tiny.stop(0)
        }
        activity.pause().stop().destroy()
    }

    /**
     * Walks every view, hidden ones included, and collects TextView texts depth-first.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
