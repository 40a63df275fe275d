/*
 * Drives ChooseActivity under Robolectric with the TestServer rule and checks what the node list
 * shows, what a tap stores in MMKV, and what the speed test does to the lists kept in
 * AdsCacheData. Each test opens the screen through open(), which records the controller so
 * tearDown can destroy it, then calls idleUntil with a condition on the rows the
 * ExpandableListView has laid out, read by their tv_name text. Between setUp and tearDown the
 * class itself is registered with EventBus, so every MessageEvent the screen posts lands in events
 * for the assertions. reset() runs before and after each test because the AdsCacheData lists and
 * App.connection_status are static and would otherwise leak from one test into the next.
 */
package com.fenledex.vpn

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.dao.ServerInfo
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.ui.activity.ChooseActivity
import com.fenledex.vpn.ui.activity.SubActivity
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GlobalContent
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL

/** Issue 4: the node chooser (ChooseActivity + PeersListAdapter) against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ChooseNodeTest {
    /**
     * A JUnit rule, so it is set up around every test; the VIP test stops it partway through so
     * the screen can only use the reply saved through AppConfiguration.
     */
    @get:Rule val server = TestServer()
    /**
     * A getter, so each access asks Robolectric for the application of the test currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by onEvent; the tests pick out the single event whose clazz is ChooseActivity and
     * read its flag: true after a node is chosen, false after the back button.
     */
    private val events = ArrayList<MessageEvent>()
    /**
     * Every controller built by open(), destroyed in tearDown so a screen from one test does not
     * outlive it.
     */
    private val opened = ArrayList<ActivityController<ChooseActivity>>()

    @Subscribe fun onEvent(event: MessageEvent) { events.add(event) }

    /**
     * reset runs before registering, so the screen opened later starts from empty caches and a
     * disconnected status.
     */
    @Before fun setUp() { reset(); EventBus.getDefault().register(this) }

    /**
     * Unregisters first so that destroying the screens adds no more events, then resets the static
     * state the next test would see.
     */
    @After fun tearDown() {
        EventBus.getDefault().unregister(this)
        opened.forEach { it.destroy() }
        reset()
    }

    /**
     * Assigns new lists instead of clearing the old ones, because the speed test checks identity
     * (!==) on peersInfoListWithDelaySpeed to tell that a new result has arrived.
     */
    private fun reset() {
        AdsCacheData.peersInfoList = ArrayList()
        AdsCacheData.peersInfoListWithDelayDefult = ArrayList()
        AdsCacheData.peersInfoListWithDelaySpeed = ArrayList()
        // The status decides where a chosen node goes: disconnected writes connection_data, while
        // connected writes connection_data_cache, as the last test shows.
        App.connection_status = GlobalContent.ConnectStatus.DISCONNECTED
    }

    @Test
    fun choosingNodeStoresItInConnectionData() {
        // Language type 3 makes the list show French names, which the names() and row() lookups
        // below must match.
        AppConfiguration.putLanguageType(app, 3) // French
        val choose = open()
        val list = choose.findViewById<ExpandableListView>(R.id.el_peers)
        idleUntil { names(list).size == 5 } // no cache, no saved reply: from the server
        // The rows keep the server's order, since no sort has been chosen.
        assertEquals(listOf("États-Unis", "Japon", "Allemagne", "Singapour", "Royaume-Uni"), names(list))
        val germany = row(list, "Allemagne")
        assertNotNull(germany.findViewById<ImageView>(R.id.iv_flag).drawable)
        // "-- ms" is the delay text while no ping result exists yet.
        assertEquals("-- ms", germany.findViewById<TextView>(R.id.tv_delay).text.toString())
        assertEquals(View.GONE, germany.findViewById<View>(R.id.tv_vip).visibility)

        tap(list, "Allemagne") // a group without children is the node
        // The choice is kept in the MMKV store connection_data as the node's id, localized city
        // name, flag code and ip.
        val node = MMKV.mmkvWithID("connection_data")
        assertEquals("300", node.decodeString("id"))
        assertEquals("Allemagne", node.decodeString("city"))
        assertEquals("de", node.decodeString("image"))
        assertEquals("127.0.0.5", node.decodeString("ip"))
        // The screen closes itself and posts a MessageEvent with flag true.
        assertTrue(choose.isFinishing)
        assertEquals(true, events.single { it.clazz == ChooseActivity::class.java }.flag)
    }

    @Test
    fun speedTestPingsNodesAndSortsFastestFirst() {
        // the list as the splash leaves it; the US nodes and one Singapore node don't answer
        val nodes = nodes()
        // Points every US child, and below the first Singapore child, at an address the test
        // expects to give no answer, so their delay ends as 10000.
        nodes[0].childrenNode.forEach { it.nodeIp = "127.255.255.255" }
        nodes[3].childrenNode[0].nodeIp = "127.255.255.255"
        // Copied into a new ArrayList, but the ServerInfo objects are shared, so the test reads
        // the measured delays straight from nodes.
        AdsCacheData.peersInfoList = ArrayList(nodes)
        val choose = open()
        val list = choose.findViewById<ExpandableListView>(R.id.el_peers)
        val bar = choose.findViewById<View>(R.id.cl_speed_test)
        // opened with the cached list and no results: a quiet test runs
        idleUntil { AdsCacheData.peersInfoListWithDelaySpeed.isNotEmpty() }
        assertTrue(nodes[2].delay < 10000) // loopback answers
        assertEquals(10000, nodes[0].childrenNode[0].delay)
        // Only node 402 answers in Singapore, so the group still gets a delay below 10000 through
        // it.
        assertTrue(nodes[3].childrenNode.single { it.id == "402" }.delay < 10000)
        // A measured row shows its delay as the number followed by " ms".
        idleUntil { row(list, "Germany").findViewById<TextView>(R.id.tv_delay).text.toString() == "${nodes[2].delay} ms" }
        // Results alone do not reorder the list; only the sort button does.
        assertEquals(listOf("United States", "Japan", "Germany", "Singapore", "United Kingdom"), names(list))

        // fastest first: a group counts as its fastest child; the US has none that answers
        choose.findViewById<View>(R.id.iv_choose_sort).performClick()
        idleUntil { names(list)[0] != "United States" }
        val fastest = names(list)
        // The expected order sorts the groups by their own delay, so each group's delay must
        // already be that of its fastest child; sortedBy is stable, so groups with equal delays
        // keep the server's order.
        assertEquals(nodes.sortedBy { it.delay }.map { it.nodeNames!!.en }, fastest)
        assertEquals("United States", fastest.last())
        // A group with no answering node shows Timeout instead of a number.
        assertEquals("Timeout", row(list, "United States").findViewById<TextView>(R.id.tv_delay).text.toString())
        tap(list, "Singapore")
        // Expanding Singapore adds its two children right after it, VIP first, so five groups
        // become seven rows.
        idleUntil { names(list).size == 7 }
        val sg = fastest.indexOf("Singapore")
        assertEquals(listOf("Singapore VIP", "Singapore"), names(list).subList(sg + 1, sg + 3))

        // A second tap on sort goes back to the server's order.
        choose.findViewById<View>(R.id.iv_choose_sort).performClick()
        idleUntil { names(list)[0] == "United States" }
        assertEquals("United States", names(list)[0])

        // a new test from the button, stopped: the bar goes and the results come back
        nodes[2].delay = 10001
        // Kept only for an identity check: a finished test replaces the list object rather than
        // changing it.
        val before = AdsCacheData.peersInfoListWithDelaySpeed
        choose.findViewById<View>(R.id.iv_choose_speed).performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        Thread.sleep(200) // the pings are out
        choose.findViewById<View>(R.id.iv_test_stop).performClick()
        // Stop hides the bar at once, before the pings have come back.
        assertEquals(View.GONE, bar.visibility)
        idleUntil { AdsCacheData.peersInfoListWithDelaySpeed !== before }
        assertTrue(nodes[2].delay < 10000)

        // stopped at once: the tap doesn't wait for the pings, the results still come back
        val stopped = AdsCacheData.peersInfoListWithDelaySpeed
        choose.findViewById<View>(R.id.iv_choose_speed).performClick()
        choose.findViewById<View>(R.id.iv_test_stop).performClick()
        // Right after stop the old list is still in place; the new one is set only when the pings
        // return.
        assertSame(stopped, AdsCacheData.peersInfoListWithDelaySpeed)
        idleUntil { AdsCacheData.peersInfoListWithDelaySpeed !== stopped }
        assertNotSame(stopped, AdsCacheData.peersInfoListWithDelaySpeed)

        // the pings over, the screen's pool keeps no threads
        val poolThreads = { Thread.getAllStackTraces().keys.count { it.name.startsWith("DownloadTask#") } }
        idleUntil { poolThreads() == 0 }
        assertEquals(0, poolThreads())
    }

    @Test
    fun vipNodeOpensSubscriptionAndBackReportsNoChoice() {
        // Fetches the node list from the server and saves it as the peers JSON before the server
        // is stopped.
        AppConfiguration.putPeersInfoJson(app, URL(AppAPI.API + "app/v2/vpsNode/list").readText())
        server.stop() // the saved reply is all there is
        val choose = open()
        val list = choose.findViewById<ExpandableListView>(R.id.el_peers)
        idleUntil { names(list).size == 5 }
        tap(list, "Singapore") // two children: the group opens
        idleUntil { names(list).size == 7 }
        // Only the VIP child shows tv_vip.
        assertEquals(View.VISIBLE, row(list, "Singapore VIP").findViewById<View>(R.id.tv_vip).visibility)

        tap(list, "Singapore VIP")
        // A VIP node starts SubActivity instead of being chosen: nothing is written to
        // connection_data and the chooser stays open.
        assertEquals(ComponentName(app, SubActivity::class.java), shadowOf(choose).nextStartedActivity.component)
        assertFalse(MMKV.mmkvWithID("connection_data").containsKey("id"))
        assertFalse(choose.isFinishing)

        // Back closes the screen and posts flag false, meaning no node was chosen.
        choose.findViewById<View>(R.id.iv_back).performClick()
        assertTrue(choose.isFinishing)
        assertEquals(false, events.single { it.clazz == ChooseActivity::class.java }.flag)
    }

    @Test
    fun openedForSpeedTestWithOnlyTheSavedListRunsIt() {
        // peersInfoList starts empty here, so the list must be built from the saved JSON before
        // the speed test can run on it.
        AppConfiguration.putPeersInfoJson(app, URL(AppAPI.API + "app/v2/vpsNode/list").readText())
        // RUN_SPEED_TEST asks for a test as the screen opens, even though nothing is cached yet.
        val choose = open(Intent(app, ChooseActivity::class.java).putExtra(ChooseActivity.RUN_SPEED_TEST, true))
        idleUntil { AdsCacheData.peersInfoListWithDelaySpeed.isNotEmpty() }
        assertTrue(AdsCacheData.peersInfoList[2].delay < 10000) // loopback answers
        // By the time results exist the bar is hidden again.
        assertEquals(View.GONE, choose.findViewById<View>(R.id.cl_speed_test).visibility)
    }

    @Test
    fun whileConnectedRefreshAsksFirstAndChoiceGoesToCache() {
        // Connected status changes both the refresh, which asks first, and where a choice is
        // stored.
        App.connection_status = GlobalContent.ConnectStatus.CONNECTED
        AdsCacheData.peersInfoList = ArrayList(nodes())
        val choose = open()
        val list = choose.findViewById<ExpandableListView>(R.id.el_peers)
        idleUntil { names(list).size == 5 }

        val bar = choose.findViewById<View>(R.id.cl_speed_test)
        choose.findViewById<View>(R.id.iv_choose_speed).performClick() // asks first: no test yet
        assertEquals(View.GONE, bar.visibility)
        // Confirming sends home_fragment_broadcast_stop and only then shows the speed-test bar.
        choose.findViewById<View>(R.id.tv_ok).performClick()
        assertEquals("home_fragment_broadcast_stop", shadowOf(app).broadcastIntents.last().action)
        assertEquals(View.VISIBLE, bar.visibility)

        tap(list, "Japan") // one child: the group's tap chooses it
        // While connected the choice goes to connection_data_cache together with its group index,
        // 1 for Japan, and connection_data gets no id.
        val cache = MMKV.mmkvWithID("connection_data_cache")
        assertEquals("201", cache.decodeString("id"))
        assertEquals("Tokyo", cache.decodeString("city"))
        assertEquals(1, cache.decodeInt("index_group"))
        assertFalse(MMKV.mmkvWithID("connection_data").containsKey("id"))
        assertTrue(choose.isFinishing)
    }

    /**
     * A null intent makes Robolectric build the activity with a default intent; setup() takes it
     * through create, start, resume and visible.
     */
    private fun open(intent: Intent? = null) =
        Robolectric.buildActivity(ChooseActivity::class.java, intent).also { opened.add(it) }.setup().get()

    /**
     * Parses the nodes fixture from a path relative to the working directory; each call parses
     * again, so every test gets objects it may change freely.
     */
    private fun nodes(): List<ServerInfo> =
        JSON.parseArray(File("stubs/server/data/nodes.json").readText(), ServerInfo::class.java)

    /**
     * Only rows the list has laid out as child views, groups and expanded children alike, so
     * names() sees what is on screen.
     */
    private fun rows(list: ExpandableListView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun names(list: ExpandableListView) =
        rows(list).map { it.findViewById<TextView>(R.id.tv_name).text.toString() }

    /**
     * first throws when no visible row has that name, which fails the test.
     */
    private fun row(list: ExpandableListView, name: String) =
        rows(list).first { it.findViewById<TextView>(R.id.tv_name).text.toString() == name }

    private fun tap(list: ExpandableListView, name: String) {
        val row = row(list, name)
        // performItemClick with the row's flat position goes through the list's own group or child
        // click handling, as a real tap would.
        list.performItemClick(row, list.getPositionForView(row), 0)
    }
}
