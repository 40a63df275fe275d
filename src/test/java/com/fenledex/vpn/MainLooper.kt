package com.fenledex.vpn

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, which Volley and the app's pools post their results to, until done() holds or millis pass. */
fun idleUntil(millis: Long = 15_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs the main looper for millis. */
fun idle(millis: Long) = idleUntil(millis) { false }
