/*
 * Drives the location, About, feedback and web screens under Robolectric against the TestServer
 * rule, pumping the main looper with idleUntil until each asynchronous reply reaches the screen.
 * Each test builds its activity with Robolectric.buildActivity(...).setup() and clicks views. It
 * then checks shown texts, the map WebView's last URL, toasts, the clipboard or the requests the
 * server recorded. Some tests stop the server partway through so that their next request goes
 * unanswered. App.connection_status, AdsCacheData.adsInfoList and the EventBus registration are
 * global, so reset() puts them back after each test.
 */
package com.fenledex.vpn

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fenledex.vpn.api.LocalInfoListenerInterface
import com.fenledex.vpn.dao.LocalInfo
import com.fenledex.vpn.dao.MessageEvent
import com.fenledex.vpn.data.AdsCacheData
import com.fenledex.vpn.data.RepositoryProvider
import com.fenledex.vpn.ui.activity.AboutActivity
import com.fenledex.vpn.ui.activity.FeedBackActivity
import com.fenledex.vpn.ui.activity.LocalsActivity
import com.fenledex.vpn.ui.activity.WebActivity
import com.fenledex.vpn.utils.AppAPI
import com.fenledex.vpn.utils.GetSomeUniqueKeys
import com.fenledex.vpn.utils.GlobalContent
import com.fenledex.vpn.utils.SingleVolleyRequestQueue
import com.fenledex.vpn.utils.Utils
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.Base64

/** Issue 6: the location, About, feedback and web page screens, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * JUnit builds a fresh rule for each test. records(name) gives back the JSON requests it
     * logged, and the failure tests call stop() before the request they expect to fail.
     */
    @get:Rule val server = TestServer()
    /**
     * This is a getter, so it reads the Application that Robolectric made for the current test
     * rather than one captured at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * Filled by onEvent only while this instance is registered on EventBus, which the location
     * test does just before the back click so that earlier posts are not counted.
     */
    private val events = ArrayList<MessageEvent>()

    @Subscribe fun onEvent(event: MessageEvent) { events.add(event) }

    /**
     * Runs after every test. The connection status and ad list are static, so a value set by one
     * test would otherwise carry into the next.
     */
    @After fun reset() {
        App.connection_status = GlobalContent.ConnectStatus.DISCONNECTED
        AdsCacheData.adsInfoList = ArrayList()
        EventBus.getDefault().unregister(this)
    }

    /**
     * While disconnected, the screen shows the lookup for the caller's own address. Once the
     * status is CONNECTED and a node address is stored in connection_data, a refresh shows that
     * node's lookup instead. The looked-up address therefore follows the connection status.
     */
    @Test fun locationShowsLookupRefreshesForTheNodeAndPostsBackAdOnClose() {
        val c = Robolectric.buildActivity(LocalsActivity::class.java).setup()
        val a = c.get()
        // Waits on the city text because the lookup reply is posted to the main looper, and only
        // then are the six fields filled.
        idleUntil { text(a, R.id.tv_city) == "Ashburn" }
        // disconnected: the caller's own address (127.0.0.1)
        assertEquals(listOf("127.0.0.1", "Ashburn", "United States", "Virginia", "39.0438", "-77.4874"), shown(a))
        val flag = a.findViewById<ImageView>(R.id.iv_flag)
        // The flag image fills after the texts, so it needs its own wait.
        idleUntil { flag.drawable != null }
        assertEquals("us", flag.tag)
        assertEquals(View.VISIBLE, flag.visibility)
        assertTrue(flag.drawable != null)
        // The map URL ends with the lookup's latitude and longitude, here 39.0438,-77.4874, at
        // zoom 12.
        assertTrue(mapUrl(a)!!.endsWith("center=39.0438,-77.4874&zoom=12"))

        // connected: refresh asks about the node's address
        App.connection_status = GlobalContent.ConnectStatus.CONNECTED
        // Stores the node address that the refresh should look up in place of the caller's own.
        MMKV.mmkvWithID("connection_data").apply { encode("server_ip", "127.0.0.4"); encode("image", "JP") }
        a.findViewById<View>(R.id.iv_refresh).performClick()
        idleUntil { text(a, R.id.tv_city) == "Tokyo" }
        assertEquals(listOf("127.0.0.4", "Tokyo", "Japan", "Tokyo", "35.6762", "139.6503"), shown(a))
        assertEquals("jp", a.findViewById<View>(R.id.iv_flag).tag)
        assertTrue(mapUrl(a)!!.endsWith("center=35.6762,139.6503&zoom=12"))

        // the ad config allows the back ad: closing posts BACKAD
        RepositoryProvider.providerConfigRepository(app).getAdsConfig()
        // getAdsConfig answers asynchronously. The test expects the BACKAD post only once
        // checkAdShowConfig accepts that position, so it waits for that check before clicking
        // back.
        idleUntil { Utils.checkAdShowConfig(AdsCacheData.Position.BACKAD) }
        // Registered only now, so events holds just what the back click posts.
        EventBus.getDefault().register(this)
        a.findViewById<View>(R.id.ll_back).performClick()
        assertTrue(a.isFinishing)
        assertEquals(listOf(AdsCacheData.Position.BACKAD), events.map { it.position })
        c.destroy()
    }

    /**
     * First checks that getLocalInfo calls onFailed for an address the server does not know. Then
     * it checks that a refresh with the server stopped changes none of the shown values, the map
     * URL or the flag.
     */
    @Test fun lookupFailureLeavesScreenAsItWas() {
        // an address the server doesn't know: the lookup reports a failure
        var failed = false
        RepositoryProvider.providerConfigRepository(app).getLocalInfo("127.0.0.99", object : LocalInfoListenerInterface {
            override fun onSuccess(localInfo: LocalInfo) {}
            override fun onFailed() { failed = true }
        })
        idleUntil { failed }
        assertTrue(failed)

        val c = Robolectric.buildActivity(LocalsActivity::class.java).setup()
        val a = c.get()
        idleUntil { text(a, R.id.tv_city) == "Ashburn" }
        // Snapshot of the six texts plus the map URL, compared again after the failed refresh.
        val before = shown(a) + mapUrl(a)
        var finished = 0
        // Counts finished requests on the shared Volley queue. The listener is added after the
        // first lookup has finished, so finished reaches 1 only for the refresh's request, whether
        // it failed or not.
        SingleVolleyRequestQueue.getInstance(app).requestQueue.addRequestFinishedListener<Any> { finished++ }
        server.stop()
        a.findViewById<View>(R.id.iv_refresh).performClick()
        // The wait is on a count rather than a screen change, because a correct failure changes
        // nothing visible.
        idleUntil { finished == 1 }
        assertEquals(1, finished)
        assertEquals(before, shown(a) + mapUrl(a))
        assertEquals("us", a.findViewById<View>(R.id.iv_flag).tag)
        c.destroy()
    }

    /**
     * The reveal needs five taps within two seconds. One tap at 2.5 s is followed by four at 5.0
     * s, so those five taps span 2.5 s and the panel stays GONE. The sixth tap makes the last five
     * all fall at 5.0 s, and the panel shows.
     */
    @Test fun aboutShowsVersionAndRevealsDeviceIdAfterFiveQuickTaps() {
        val c = Robolectric.buildActivity(AboutActivity::class.java).setup()
        val a = c.get()
        assertEquals("V1.1.6", text(a, R.id.tv_version_app))
        val icon = a.findViewById<View>(R.id.iv_icon_app)
        val panel = a.findViewById<View>(R.id.cl_device_id)
        // With the paused main looper, idleFor advances SystemClock as well, and this test uses
        // that clock to space its taps.
        val clock = shadowOf(Looper.getMainLooper())
        clock.idleFor(Duration.ofMillis(2500)) // a device's uptime is past two seconds
        icon.performClick()
        clock.idleFor(Duration.ofMillis(2500))
        repeat(4) { icon.performClick() }
        assertEquals(View.GONE, panel.visibility) // five taps, but over more than two seconds
        icon.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        // The shown ID must equal getUniqueId for this activity, and the copy button must put that
        // same string on the clipboard.
        val id = GetSomeUniqueKeys.getUniqueId(a)
        assertEquals(id, text(a, R.id.tv_id))
        a.findViewById<View>(R.id.tv_copy).performClick()
        val clipboard = a.getSystemService(ClipboardManager::class.java)
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // Pausing the screen hides the panel again, so the ID is not left on view.
        c.pause()
        assertEquals(View.GONE, panel.visibility)
        c.destroy()
    }

    /**
     * Picks the third feedback type, fills in email and content, and attaches an image through a
     * faked ACTION_PICK result. It then submits and checks the finish, the success toast and the
     * body the server recorded for the add route.
     */
    @Test fun feedbackWithPickedImageIsPostedAndRecorded() {
        val c = Robolectric.buildActivity(FeedBackActivity::class.java).setup()
        val a = c.get()
        val submit = a.findViewById<Button>(R.id.iv_submit)
        a.findViewById<View>(R.id.ll_select).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_select_menu).visibility)
        a.findViewById<View>(R.id.tv2).performClick()
        assertEquals(a.getString(R.string.string_feedback_type3), text(a, R.id.et_feedback_type))
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_select_menu).visibility)
        a.findViewById<EditText>(R.id.et_feedback_email).setText("user@example.com")
        // The submit background turns to colorPrimary only once the content is filled in; with
        // only a type and an email it keeps another color.
        assertFalse(isBlue(a, submit))
        a.findViewById<EditText>(R.id.et_feedback_content).setText("Tokyo is slow")
        assertTrue(isBlue(a, submit))

        // the picked image, as the gallery's content stream
        val image = Uri.parse("content://gallery.test/images/7")
        val png = a.assets.open("flags/jp@3x.png").use { it.readBytes() }
        // Robolectric's content resolver serves these PNG bytes for the gallery Uri, so the screen
        // reads a real image.
        shadowOf(a.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(png) }
        a.findViewById<View>(R.id.iv_image).performClick()
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Delivers the pick result directly, with the Uri as the result data, as a gallery app
        // would.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(image))
        // The cancel icon showing means the screen accepted the picked image.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.iv_image_cancel).visibility)

        submit.performClick()
        idleUntil { a.isFinishing }
        assertTrue(a.isFinishing)
        assertEquals(a.getString(R.string.string_feedback_toast_success), ShadowToast.getTextOfLatestToast())
        val sent = server.records("add").single()
        assertEquals("/app/v2/feedback/add", sent.getString("path"))
        val body = sent.getJSONObject("body")
        assertEquals(listOf("user@example.com", a.getString(R.string.string_feedback_type3), "Tokyo is slow"),
            listOf(body.getString("email"), body.getString("title"), body.getString("content")))
        // the picked image, as JPEG in base64
        assertTrue(body.getString("imageData").startsWith("/9j/"))
        // Base64.getDecoder().decode throws on malformed input, so this line fails the test if
        // imageData is not valid base64.
        Base64.getDecoder().decode(body.getString("imageData"))
        c.destroy()
    }

    /**
     * Checks three refusals in order: an empty email, an email the screen rejects (user@example),
     * and then a valid email with the server stopped.
     */
    @Test fun feedbackWithEmptyFieldBadEmailOrFailedPostKeepsTheScreen() {
        val c = Robolectric.buildActivity(FeedBackActivity::class.java).setup()
        val a = c.get()
        val submit = a.findViewById<View>(R.id.iv_submit)
        val email = a.findViewById<EditText>(R.id.et_feedback_email)
        // Sets a type and content but leaves the email empty, so the first submit fails the
        // empty-field check.
        a.findViewById<View>(R.id.tv0).performClick()
        a.findViewById<EditText>(R.id.et_feedback_content).setText("No connection")
        submit.performClick()
        assertEquals(a.getString(R.string.string_feedback_toast_failed), ShadowToast.getTextOfLatestToast())
        email.setText("user@example")
        submit.performClick()
        assertEquals(a.getString(R.string.string_feedback_toast_failed_email), ShadowToast.getTextOfLatestToast())
        email.setText("user@example.com")
        server.stop() // the post fails: no thanks, the screen and its text stay
        submit.performClick()
        // The screen does not finish on failure, so fl_loading going back to GONE is what marks
        // the end of the failed post.
        idleUntil { a.findViewById<View>(R.id.fl_loading).visibility == View.GONE }
        // Nothing is recorded for add, which confirms that the request never reached the stopped
        // server.
        assertTrue(server.records("add").isEmpty())
        assertFalse(a.isFinishing)
        // The latest toast is still the bad-email text from the previous click, so the failed post
        // adds no toast of its own.
        assertEquals(a.getString(R.string.string_feedback_toast_failed_email), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.fl_loading).visibility)
        c.destroy()
    }

    /**
     * The URL arrives as the intent_url extra and is loaded straight into the WebView. The back
     * row then finishes the activity.
     */
    @Test fun webPageLoadsItsUrl() {
        val url = AppAPI.API + "terms.html"
        val c = Robolectric.buildActivity(WebActivity::class.java,
            Intent(app, WebActivity::class.java).putExtra("intent_url", url)).setup()
        val a = c.get()
        assertEquals(url, shadowOf(a.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        a.findViewById<View>(R.id.ll_back).performClick()
        assertTrue(a.isFinishing)
        c.destroy()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The order matters: the tests compare against lists in ip, city, country, region, latitude
     * and longitude order.
     */
    private fun shown(a: Activity) = listOf(R.id.tv_ip, R.id.tv_city, R.id.tv_country, R.id.tv_region,
        R.id.tv_latitude, R.id.tv_longitude).map { text(a, it) }

    /**
     * The map WebView is taken as the first child of ll_map, so the cast throws if ll_map has no
     * child yet.
     */
    private fun mapUrl(a: Activity) =
        shadowOf(a.findViewById<LinearLayout>(R.id.ll_map).getChildAt(0) as WebView).lastLoadedUrl

    /**
     * Compares the GradientDrawable's fill color with colorPrimary. The cast and !! fail if the
     * background is another kind of drawable or has no color set.
     */
    private fun isBlue(a: Activity, v: View) =
        (v.background as GradientDrawable).color!!.defaultColor == a.getColor(R.color.colorPrimary)

}
