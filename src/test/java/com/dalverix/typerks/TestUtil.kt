package com.dalverix.typerks

import android.os.Looper

import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: Volley answers and broadcasts arrive through it. */
fun awaitMain(done: () -> Boolean) {
    // Ten-second deadline for the whole wait.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        // Sleeping lets background threads move forward before their posted results are run on the
        // main looper.
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    // Checks again after the loop, so a result that lands right at the deadline still passes.
    assertTrue("timed out", done())
}
