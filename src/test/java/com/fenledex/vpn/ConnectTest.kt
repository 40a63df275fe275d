/*
 * Runs the home screen MainActivity under Robolectric and checks connecting, disconnecting,
 * protocol and node changes, errors, cancelling, and the connect reports the app sends to
 * TestServer. Robolectric does not run started services, so idle() takes each queued
 * OpenVPNService intent and feeds it to one ServiceController, while the strongSwan
 * VpnStateService is set up once and registered as the binder for its component name.
 * engineListener keeps OpenVPN's last state string so tests can wait for NOPROCESS after a stop.
 * Screens a test expects to be started are built by opened() from the next started intent and kept
 * in built, and closeAll sends the stop broadcast before it tears them and the home screen down.
 */
package com.fenledex.vpn

import android.app.Activity
import android.app.NotificationManager
import android.content.*
import android.net.ConnectivityManager
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.*
import com.fenledex.vpn.api.onDecodeFileFinish
import com.fenledex.vpn.dao.ServerInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.repository.ConnectRepository
import com.fenledex.vpn.ui.activity.*
import com.fenledex.vpn.utils.*
import com.fenledex.vpn.utils.GlobalContent.ConnectStatus.*
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.annotation.Config
import org.strongswan.android.logic.*
import java.net.ServerSocket
import java.security.cert.CertificateFactory
import java.time.Duration

/** Issue 5: connect and disconnect from the home screen, its errors, cancel, reconnect and the report. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ConnectTest {
    /**
     * The tests read what the app sent to it through records("connect").
     */
    @get:Rule val server = TestServer()
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Set up once per test instance; openHome registers its binder so MainActivity's bindService
     * reaches it.
     */
    private val sw = Robolectric.setupService(VpnStateService::class.java)
    /**
     * Built on the first OpenVPN intent in idle() and reused for every later one.
     */
    private var op: ServiceController<OpenVPNService>? = null
    /**
     * While false, idle() leaves OpenVPN intents queued, so a connect stays in CONNECTING until it
     * is set back to true.
     */
    private var engineOn = true
    private lateinit var home: ActivityController<MainActivity>
    private val main get() = home.get()
    private val built = ArrayList<ActivityController<out AppCompatActivity>>()
    private var engineState = "" // OpenVPN's last state
    private val engineListener = object : VpnStatus.StateListener {
        // s!! fails at once if OpenVPN ever reports a null state.
        override fun updateState(s: String?, m: String?, r: Int, l: ConnectionStatus?, i: Intent?) { engineState = s!! }
        override fun setConnectedVPN(uuid: String?) {}
    }

    @Before fun openHome() {
        VpnStatus.addStateListener(engineListener)
        // Without this, Robolectric's bindService would have no binder to hand back for
        // VpnStateService.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnStateService::class.java), sw.onBind(null))
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle { text(R.id.tv_city) == "New York" }
        // Drains every started-activity intent so that opened() later sees only the ones a test
        // causes.
        while (shadowOf(app).nextStartedActivity != null) Unit // the splash
    }

    @After fun closeAll() {
        app.sendBroadcast(Intent("home_fragment_broadcast_stop")) // a failed test may leave a connection
        shadowOf(Looper.getMainLooper()).idle()
        VpnStatus.removeStateListener(engineListener)
        // The protocol choice and AppCompatDelegate's default night mode are both static, so a
        // test that changed them would affect the next one.
        App.agreement = 0
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        (built + home).forEach { it.pause().stop().destroy() }
    }

    /** Runs the main looper; the OpenVPN stand-in gets the app's intents (the host runs no services). */
    private fun idle(done: () -> Boolean) {
        // Gives up after ten seconds; the assert below then fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Hands every queued OpenVPN intent to the same service controller, in order, until
            // the queue is empty.
            while (engineOn) {
                val i = shadowOf(app).nextStartedService ?: break
                if (i.component?.className != OpenVPNService::class.java.name) continue // the strongSwan binding
                (op ?: Robolectric.buildService(OpenVPNService::class.java, i).create().also { op = it }).withIntent(i).startCommand(0, 1)
            }
            // Moves the main looper's clock on by 100 ms so posted timers fire; the short sleep
            // gives background network threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    private fun text(id: Int, a: Activity = main) = a.findViewById<TextView>(id).text.toString()
    /**
     * Asserts that performClick returned true, so a view without a click listener fails the test.
     */
    private fun click(id: Int, a: Activity = main) = assertTrue(a.findViewById<View>(id).performClick())
    private fun status() = App.connection_status
    /** The server's connect.jsonl as nodeId:status:failureReason. */
    private fun reports() = server.records("connect").map { it.getJSONObject("query") }
        .map { it.getString("nodeId") + ":" + it.getString("status") + ":" + it.getString("failureReason") }

    private fun <T : AppCompatActivity> opened(cls: Class<T>, showType: Int? = null): T {
        // Checks that the next started activity is of cls, and for reports its show type, then
        // builds it from that same intent so its extras reach it.
        val i = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, i?.component?.className)
        if (showType != null) assertEquals(showType, i.getIntExtra(ConnectReportsActivity.EXTRA_SHOW_TYPE, -1))
        return Robolectric.buildActivity(cls, i).setup().also { built.add(it) }.get()
    }

    /** Taps connect; CONNECTING waits until the config has reached the engine. */
    private fun connect(until: GlobalContent.ConnectStatus = CONNECTED) {
        click(R.id.iv_main_connect)
        idle { status() == until && App.vpnProcessIsStart }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size

    @Test fun connectsAndDisconnects() {
        // Counts the app's connection-time broadcasts to show that the timer ticks.
        var ticks = 0
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { ticks++ }
        }, IntentFilter("fast_pro_connect_time_broadcast"))
        click(R.id.tv_tcp)
        connect()
        assertEquals(main.getString(R.string.string_status_connected), text(R.id.tv_message))
        // Comparing strings works because the time is zero-padded, so "00:00:02" sorts before
        // "00:00:10".
        idle { text(R.id.tv_connect_time) >= "00:00:02" && ticks >= 2 }
        assertEquals(1, notifications())
        click(R.id.iv_main_connect)
        // The status drops at once; the reports and the engine stop are waited for below.
        assertEquals(DISCONNECTED, status())
        val shown = text(R.id.tv_connect_time)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("the timer stops", shown, text(R.id.tv_connect_time))
        assertEquals(0, notifications())
        // Node 101 reports status 1 on connect and 2 on disconnect, with an empty failure reason.
        idle { reports() == listOf("101:1:", "101:2:") && engineState == "NOPROCESS" }
        // Show type 0 is the report screen after a normal disconnect.
        val report = opened(ConnectReportsActivity::class.java, 0)
        assertEquals(shown, text(R.id.tv_connect_duration, report))
        assertEquals("New York", text(R.id.tv_connect_service, report))
        assertEquals("127.0.0.2", text(R.id.tv_ip, report))
        assertEquals("us", report.findViewById<View>(R.id.iv_flag).tag)
        assertTrue(text(R.id.tv_ping, report).endsWith("ms"))
        assertTrue(AdsCacheData.download > 0) // the engine's counts
        assertEquals(Utils.byteToMB(AdsCacheData.download), text(R.id.tvDownloadTotal, report))
        VpnStatus.updateByteCount(0, 0)
        // The first update starts from zero, so the second one's counts, 3 MiB down and 1 MiB up,
        // are expected to show as 3.00MB/s and 1.00MB/s.
        VpnStatus.updateByteCount(3L shl 20, 1L shl 20)
        idle { text(R.id.tvDownload, report) == "3.00MB/s" && text(R.id.tvUpload, report) == "1.00MB/s" }
        // The close extra makes the open report finish itself.
        app.sendBroadcast(Intent(ConnectReportsActivity.CONNECTREPORT_BROADCAST).putExtra(ConnectReportsActivity.CONNECTREPORT_CLOSE, true))
        idle { report.isFinishing }
    }

    @Test fun protocolsNodeChangeDarkModeAndStop() {
        // Each protocol view sets App.agreement to its index, 0 for auto through 4 for IKEv2, and
        // the last tap leaves IKEv2 selected.
        listOf(R.id.tv_auto, R.id.tv_tcp, R.id.tv_udp1, R.id.tv_udp2, R.id.tv_ike).forEachIndexed { i, id ->
            click(id)
            assertEquals(i, App.agreement)
        }
        connect() // IKEv2: the server's config names strongSwan
        assertEquals(VpnStateService.State.CONNECTED, sw.state)
        // a node chosen while connected waits in "connection_data_cache"; the chooser's close reconnects to it
        click(R.id.ll_change_proxy)
        val choose = opened(ChooseActivity::class.java)
        val el = choose.findViewById<ExpandableListView>(R.id.el_peers)
        // Finds Japan by its simple name and clicks a group view built for that position, since a
        // one-child group chooses its node when tapped.
        val jp = (0 until el.expandableListAdapter.groupCount).first { (el.expandableListAdapter.getGroup(it) as ServerInfo).enSimpleName == "jp" }
        el.performItemClick(el.expandableListAdapter.getGroupView(jp, false, null, el), jp, jp.toLong())
        assertTrue(choose.isFinishing)
        // The reconnect sends no disconnect report for 101; the new session reports 201:1.
        idle { status() == CONNECTED && reports() == listOf("101:1:", "101:2:", "201:1:") }
        assertEquals("Tokyo", text(R.id.tv_city))
        // The cached choice is removed once it has been used.
        assertFalse(MMKV.mmkvWithID("connection_data_cache").containsKey("id"))
        // dark mode while connected: the screen is recreated, the connection and its timer go on
        val before = main
        click(R.id.iv_main_dark)
        idle { main !== before && text(R.id.tv_connect_time) >= "00:00:03" }
        // dark_mode reads as 1 when absent; the toggle stores 2.
        assertEquals(2, MMKV.mmkvWithID("vpn_settings").decodeInt("dark_mode", 1))
        // ChooseActivity's refresh dialog: disconnect without a report
        app.sendBroadcast(Intent("home_fragment_broadcast_stop"))
        // The stop adds a fourth report, 201:2, but opens no report screen.
        idle { status() == DISCONNECTED && sw.state == VpnStateService.State.DISABLED && reports().size == 4 }
        assertEquals("201:2:", reports().last())
        assertNull(shadowOf(app).nextStartedActivity)
        // MainActivity put the asset `ca` into the strongSwan key store
        val ca = CertificateFactory.getInstance("X.509").generateCertificate(app.assets.open("ca"))
        // reset().load() reads the key store again, so the check sees what MainActivity stored and
        // not an earlier cached state.
        assertTrue(TrustedCertificateManager.getInstance().reset().load().allCACertificates.containsValue(ca))
    }

    @Test fun errorsReachTheirScreens() {
        val node = MMKV.mmkvWithID("connection_data")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Kept so the last case can restore the network.
        val online = cm.activeNetworkInfo
        val api = AppAPI.API
        // Each case sets up one failure; in the last one the port comes from a socket that is
        // closed again, so nothing listens there and no report can be sent, hence the null reason.
        val cases = listOf<Pair<String?, () -> Unit>>(
            "LINKERROR" to { node.removeValueForKey("id") },
            "SERVER_BUSY" to { node.encode("id", "401") }, // the server's busy node
            "FILENULLERROR" to { node.encode("id", "999") }, // no config for an unknown node
            "FILENULLERROR" to { node.encode("id", "101"); shadowOf(cm).setActiveNetworkInfo(null) },
            null to { shadowOf(cm).setActiveNetworkInfo(online); AppAPI.API = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/" })
        // screens keeps the ErrorActivity from each case, in order.
        val screens = cases.map { (reason, prepare) ->
            val n = reports().size
            prepare()
            click(R.id.iv_main_connect)
            // Waits for one extra report only when a reason is expected.
            idle { status() == DISCONNECTED && (reason == null || reports().size == n + 1) }
            if (reason != null) assertTrue(reports().last().endsWith(":3:$reason"))
            opened(ErrorActivity::class.java) // the last: JSONERROR, the server can't be reached
        }
        AppAPI.API = api
        // Retry closes the first error screen; change node closes the second and opens the
        // chooser.
        click(R.id.tv_retry_connect, screens[0])
        assertTrue(screens[0].isFinishing)
        click(R.id.tv_change_node, screens[1])
        assertTrue(screens[1].isFinishing)
        opened(ChooseActivity::class.java)
        // the engine fails (OpenVPN, then strongSwan): its reason to the server, the report with show type 2
        click(R.id.tv_tcp)
        // With the engine held back, AUTH_FAILED is injected by hand as OpenVPN's failure, and the
        // engine is then let go so it can stop.
        engineOn = false
        connect(CONNECTING)
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED)
        engineOn = true
        idle { status() == DISCONNECTED && reports().last() == "101:3:AUTH_FAILED" && engineState == "NOPROCESS" }
        // Show type 2 is the failure report, titled with the error dialog's title.
        val failed = opened(ConnectReportsActivity::class.java, 2)
        assertEquals(main.getString(R.string.string_dialog_error_title), text(R.id.tv_cr_title, failed))
        click(R.id.tv_change_node, failed)
        assertTrue(failed.isFinishing)
        opened(ChooseActivity::class.java)
        click(R.id.tv_ike)
        sw.registerListener(object : VpnStateService.VpnStateListener { // strongSwan gets a profile without a gateway
            // Unregisters on the first CONNECTING, so the extra connect call is made only once.
            override fun stateChanged() { if (sw.state == VpnStateService.State.CONNECTING) sw.unregisterListener(this).also { sw.connect("conn") } }
        })
        click(R.id.iv_main_connect)
        idle { status() == DISCONNECTED && reports().last() == "101:3:UNREACHABLE" }
        opened(ConnectReportsActivity::class.java, 2)
    }

    /** The config request answers once: no second, successful answer after an error or a kept config. */
    @Test fun configRequestAnswersOnce() {
        val node = MMKV.mmkvWithID("connection_data")
        val api = AppAPI.API
        val notJson = tinyServer("<html>", ArrayList())
        // API is set back right after the server starts; only the last case points API at that
        // server by its port.
        AppAPI.API = api
        // Cases run in order and inherit earlier changes: node 101 stays chosen until the
        // BUSYERROR case, which also restores API.
        val cases = listOf<Pair<onDecodeFileFinish.STATUS, () -> Unit>>(
            onDecodeFileFinish.STATUS.SUCCESS to {}, // node 101: its config is stored
            onDecodeFileFinish.STATUS.JSONERROR to { AppAPI.API = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort } + "/" },
            onDecodeFileFinish.STATUS.BUSYERROR to { AppAPI.API = api; node.encode("id", "401") },
            onDecodeFileFinish.STATUS.FILENULLERROR to { node.encode("id", "999") },
            onDecodeFileFinish.STATUS.JSONERROR to { AppAPI.API = "http://127.0.0.1:${notJson.address.port}/" })
        for ((expected, prepare) in cases) {
            prepare()
            val answers = ArrayList<onDecodeFileFinish.STATUS>()
            ConnectRepository.getInstance().getConnectFile(app, 1, object : onDecodeFileFinish {
                override fun onFinish(type: Int?, file: String?, status: onDecodeFileFinish.STATUS) { answers.add(status) }
            })
            idle { answers.isNotEmpty() }
            // An extra second on the looper gives a second answer time to arrive before the test
            // checks that there was exactly one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(listOf(expected), answers)
        }
        AppAPI.API = api
        notJson.stop(0)
    }

    @Test fun cancelRetryAndBackKey() {
        engineOn = false
        connect(CONNECTING)
        // While connecting, btn_main_connect is shown and acts as the cancel button.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btn_main_connect).visibility)
        click(R.id.btn_main_connect)
        engineOn = true
        idle { status() == DISCONNECTED && engineState == "NOPROCESS" }
        // Two more seconds show that nothing starts the engine again after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("the engine stays stopped", "NOPROCESS", engineState)
        // Show type 1 is the cancel report.
        val cancelled = opened(ConnectReportsActivity::class.java, 1)
        assertEquals(main.getString(R.string.string_error_cancel_title), text(R.id.tv_cr_title, cancelled))
        click(R.id.tv_retry_connect, cancelled) // retry connects again
        assertTrue(cancelled.isFinishing)
        idle { status() == CONNECTED }
        click(R.id.iv_main_connect)
        // A normal disconnect opens a type 0 report, kept open for the back-key check.
        val other = opened(ConnectReportsActivity::class.java, 0)
        // the back key while connecting cancels (report type 1) and closes every screen
        engineOn = false
        connect(CONNECTING)
        // Back while connecting finishes both MainActivity and the report still open above.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(main.isFinishing && other.isFinishing)
        engineOn = true
        idle { status() == DISCONNECTED && engineState == "NOPROCESS" }
        opened(ConnectReportsActivity::class.java, 1)
    }
}
