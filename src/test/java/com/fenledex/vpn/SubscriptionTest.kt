/*
 * Exercises SubActivity's plan picker, tips list, store answers and web pages, along with the
 * status reconciliation after a purchase or restore. IapConnector.testPurchases stands in as the
 * store. null means no store, an empty list is a store where buying adds a purchase, and a filled
 * list is what the store already holds. resetStore sets it back to null after each test. Outcomes
 * are read from AdsCacheData.SUBUSER, AppConfiguration's sub status, the sub_user_info MMKV store
 * and the sub and unsub requests the TestServer recorded.
 */
package com.fenledex.vpn

import android.content.ComponentName
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.alphelios.iap.IapConnector
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.ui.activity.SubActivity
import com.fenledex.vpn.ui.activity.WebActivity
import com.fenledex.vpn.utils.AppConfiguration
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.strongswan.android.logic.VpnStateService
import java.util.Calendar

/** Subscription (issue 7): SubActivity's plans, tips, store answers and pages; SubBaseActivity's reconcile. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SubscriptionTest {
    @get:Rule val server = TestServer()
    /**
     * Read once per instance, and JUnit creates a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Product IDs of the three plans; the tests match them against the subscribeId the server
     * recorded.
     */
    private val week = "fastvpnpro.3.99.week.0dayfree.0grace"
    private val month = "fastvpnpro.5.99.month.0dayfree.0grace"
    private val year = "fastvpnpro.29.99.year.0dayfree.0grace"

    @After fun resetStore() {
        IapConnector.testPurchases = null
        AdsCacheData.SUBUSER = false
    }

    /**
     * Starts from the home screen with a bound VpnStateService, taps the VIP icon and opens the
     * started SubActivity intent in French. It then checks plan selection, the tips list, the
     * no-store answers and the language-specific terms and privacy pages.
     */
    @Test fun homeVipOpensPlanScreenWhichSelectsAndAnswersUnpaid() {
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b680")
        val sw = Robolectric.setupService(VpnStateService::class.java)
        // Binding to VpnStateService returns the binder of the service built by setupService, so
        // MainActivity's bind gets an answer.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnStateService::class.java), sw.onBind(null))
        val mainCtl = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(500)
        // Drains every intent started so far, the splash among them, so the next one read is the
        // one from the VIP tap.
        generateSequence { shadowOf(app).nextStartedActivity }.count() // the splash
        mainCtl.get().findViewById<View>(R.id.iv_main_vip).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(SubActivity::class.java.name, open.component!!.className)
        // Set before SubActivity is built, so its pages use language type 3.
        AppConfiguration.putLanguageType(app, 3) // French
        val ctl = Robolectric.buildActivity(SubActivity::class.java, open).setup()
        val sub = ctl.get()

        // the three plans: the tapped one gets the selected background
        val plans = listOf(R.id.rl_week, R.id.rl_month, R.id.rl_year).map { sub.findViewById<View>(it) }
        // The year plan, the third, uses the _top variants of both backgrounds.
        val selected = listOf(R.drawable.bg_sub_selected, R.drawable.bg_sub_selected, R.drawable.bg_sub_selected_top)
        val unselected = listOf(R.drawable.bg_sub_unselect, R.drawable.bg_sub_unselect, R.drawable.bg_sub_unselect_top)
        for (i in plans.indices) {
            plans[i].performClick()
            for (j in plans.indices) {
                // Compared by constant state, because each getDrawable call returns a new Drawable
                // object.
                val want = ContextCompat.getDrawable(sub, if (i == j) selected[j] else unselected[j])!!.constantState
                assertEquals("plan $i, view $j", want, plans[j].background.constantState)
            }
        }

        // the tips list fills from styleLabels and keeps scrolling
        val tips = sub.findViewById<RecyclerView>(R.id.re_tips)
        // Waits until the list has children and has scrolled past 50 pixels by itself.
        idleUntil { tips.childCount > 0 && tips.computeHorizontalScrollOffset() > 50 }
        val labels = listOf(R.string.string_sub_connection_speed, R.string.string_sub_streaming_hd, R.string.string_sub_virtual_locations,
            R.string.string_sub_tech, R.string.string_sub_encryption, R.string.string_sub_linked, R.string.string_sub_no_ad)
        val first = tips.getChildAt(0)
        // Taking the adapter position modulo 7 maps any item to one of the seven labels, so the
        // list can repeat them. For example, position 9 shows labels[2].
        assertEquals(sub.getString(labels[tips.getChildAdapterPosition(first) % 7]), first.findViewById<TextView>(R.id.tv_tips).text.toString())
        assertTrue(tips.computeHorizontalScrollOffset() > 50)

        // no store here: subscribe answers unpaid, restore says so and finds nothing
        sub.findViewById<View>(R.id.btn_sub).performClick()
        // With testPurchases null, the subscribe click only shows the no-store toast.
        assertEquals(sub.getString(R.string.string_sub_error_no_gp), ShadowToast.getTextOfLatestToast())
        sub.findViewById<View>(R.id.tv_restore).performClick()
        assertEquals(sub.getString(R.string.string_main_restore_text), ShadowToast.getTextOfLatestToast())
        idle(1000)
        assertFalse(sub.isFinishing)
        assertFalse(AdsCacheData.SUBUSER)
        // "NULL" here is the stored text, not a Kotlin null.
        assertEquals("NULL", AppConfiguration.getSubStatus())
        assertTrue(server.records("sub").isEmpty())

        // terms and privacy: the page for the app's language in WebActivity
        for ((id, page) in listOf(R.id.tv_terms to "TermsOfService", R.id.tv_privacy to "PrivacyPolicy")) {
            sub.findViewById<View>(id).performClick()
            val web = shadowOf(app).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            // The /doc/fr/ part comes from the French setting made before the screen opened.
            assertTrue(web.getStringExtra("intent_url")!!.endsWith("/doc/fr/$page.html"))
        }
        ctl.pause().stop().destroy()
        mainCtl.pause().stop().destroy()
    }

    /**
     * With an empty store list, tapping month and then subscribe adds one purchase and finishes
     * the screen. It also stores an end time 30 days after the purchase time and reports the sub.
     */
    @Test fun paidPurchaseIsRecordedWithItsEndTimeAndReported() {
        IapConnector.testPurchases = mutableListOf()
        val ctl = Robolectric.buildActivity(SubActivity::class.java).setup()
        val sub = ctl.get()
        sub.findViewById<View>(R.id.rl_month).performClick()
        sub.findViewById<View>(R.id.btn_sub).performClick()
        idleUntil { sub.isFinishing && server.records("sub").isNotEmpty() }
        assertTrue(sub.isFinishing)
        assertTrue(AdsCacheData.SUBUSER)
        val bought = IapConnector.testPurchases!!.single()
        assertEquals(month, bought.sku)
        val info = MMKV.mmkvWithID("sub_user_info")
        // The expected end adds 30 days to the purchase time using Calendar in the default time
        // zone; a purchase at time t ends at t plus 30 days.
        val end = Calendar.getInstance().apply { timeInMillis = bought.purchaseTime; add(Calendar.DAY_OF_YEAR, 30) }
        // The default of 0 makes a missing key fail the comparison.
        assertEquals(end.timeInMillis, info.decodeLong("end_time", 0))
        assertEquals("true", info.decodeString("active"))
        assertTrue(info.decodeLong("start_time", 0) > 0)
        val body = server.records("sub").single().getJSONObject("body")
        assertEquals(month, body.getString("subscribeId"))
        assertEquals(GetSomeUniqueKeys.getUniqueId(app), body.getString("deviceId"))
        assertEquals(bought.purchaseTime, body.getLongValue("subscribeTime"))
        assertEquals(true, body.getBoolean("autoSubStatus"))
        ctl.pause().stop().destroy()
    }

    @Test fun restoreReconcilesStatusAndReportsMoves() {
        // Walks the stored status through its moves. NULL with a held plan becomes true and
        // reports sub, and true with a plan reports nothing. A product outside the plans lapses to
        // NULL with an unsub. false without a plan stays false, and false with a plan becomes true
        // with a second sub.
        val now = System.currentTimeMillis()
        // new: the store holds a subscription the app never saw ("NULL") -> reported on connect
        IapConnector.testPurchases = mutableListOf(IapConnector.purchase(week, now))
        val ctl = Robolectric.buildActivity(SubActivity::class.java).setup()
        val restore = ctl.get().findViewById<View>(R.id.tv_restore)
        idleUntil { server.records("sub").size == 1 }
        assertEquals("true", AppConfiguration.getSubStatus())
        assertTrue(AdsCacheData.SUBUSER)
        assertEquals(week, server.records("sub")[0].getJSONObject("body").getString("subscribeId"))

        // still subscribed: nothing to report
        restore.performClick()
        // A fixed idle, because this step waits for a report that must not come.
        idle(500)
        assertEquals("true", AppConfiguration.getSubStatus())

        // lapsed: the store no longer holds one of the plans -> unsub reported, status cleared
        IapConnector.testPurchases = mutableListOf(IapConnector.purchase("fastvpnpro.old.plan", now))
        restore.performClick()
        idleUntil { server.records("unsub").size == 1 }
        assertFalse(AdsCacheData.SUBUSER)
        assertEquals("NULL", AppConfiguration.getSubStatus())
        assertEquals("fastvpnpro.old.plan", server.records("unsub")[0].getJSONObject("body").getString("subscribeId"))

        // stored "false" and still no plan: stays unsubscribed, nothing reported
        AppConfiguration.putSubStatus("false")
        restore.performClick()
        idle(500)
        assertEquals("false", AppConfiguration.getSubStatus())

        // renewed: from "false" a plan again -> sub reported
        IapConnector.testPurchases = mutableListOf(IapConnector.purchase(year, now))
        restore.performClick()
        idleUntil { server.records("sub").size == 2 }
        // An extra idle after the sub record, so the status checks below see any writes that
        // follow the report.
        idle(500)
        assertTrue(AdsCacheData.SUBUSER)
        assertEquals("true", AppConfiguration.getSubStatus())
        assertEquals(listOf(week, year), server.records("sub").map { it.getJSONObject("body").getString("subscribeId") })
        // Still only one unsub: none of the later steps reported a lapse.
        assertEquals(1, server.records("unsub").size)
        ctl.pause().stop().destroy()
    }

}
