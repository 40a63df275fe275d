/*
 * Launches the app from its launcher intent and follows MainActivity's start of SplashActivity. It
 * waits until the splash finishes and the home screen shows the default node's city. It then
 * prints every visible text and saves a PNG of the decor view. Native graphics mode and the fixed
 * screen qualifiers give the screenshot real pixels at a set size.
 */
package com.fenledex.vpn

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.fenledex.vpn.ui.activity.MainActivity
import com.fenledex.vpn.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start: runs the app from its launcher against the replacement server, prints the texts the
 * home screen shows ("HOME: ...") and writes its screenshot to target/home.png (README: Start).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @get:Rule val server = TestServer()

    @Test
    fun launcherShowsHomeWithDefaultNode() {
        val app = RuntimeEnvironment.getApplication() as App
        // a device answers ANDROID_ID from Settings.System too; Robolectric's host does not
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c21d7e4b680")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val main = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // MainActivity is expected to start the splash at once. Robolectric only records started
        // activities, so the test builds the splash itself from the recorded intent.
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splash.component!!.className)
        val splashActivity = Robolectric.buildActivity(SplashActivity::class.java, splash).setup().get()

        val city = main.findViewById<TextView>(R.id.tv_city)
        // Both conditions are checked, because the city alone could arrive before the splash
        // finishes.
        idleUntil { splashActivity.isFinishing && city.text.toString() == "New York" }
        assertTrue(splashActivity.isFinishing)
        assertEquals("New York", city.text.toString())

        val texts = ArrayList<String>()
        collectTexts(main.window.decorView, texts)
        texts.forEach { println("HOME: $it") }
        val root = main.window.decorView
        // Sized from the decor view, which setup() has already measured and laid out under the
        // w360dp-h640dp-xhdpi qualifiers.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        // The path is relative to the working directory of the test run, and mkdirs above creates
        // the target folder if it is missing.
        FileOutputStream("target/home.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Walks depth-first in child order. isShown also checks ancestors, so a hidden view cuts off
     * its whole subtree, and blank texts are skipped.
     */
    private fun collectTexts(view: View, into: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) into.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), into)
    }
}
