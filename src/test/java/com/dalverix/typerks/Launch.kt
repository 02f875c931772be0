package com.dalverix.typerks

import android.app.Activity
import android.content.Intent

import com.dalverix.typerks.models.TutorialPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

/**
 * The app's start under Robolectric, as Android's launcher does it: starts the activity that the
 * manifest declares MAIN/LAUNCHER from the launch intent, lets the splash delay pass and prints
 * the screen that opened. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Fails with a null error if the manifest declares no launcher activity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launchIntent.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launchIntent).setup().get()
        // Two seconds covers the splash delay. SplashActivityTest shows nothing starts within one
        // second, but something has started by two.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        // Returns with a message instead of failing; this test asserts nothing.
        val opened: Intent = shadowOf(splash).nextStartedActivity ?: return println("No screen opened")
        println("Opened ${opened.component?.shortClassName}")
        opened.getStringExtra("url")?.let { println("  url: $it") }
        opened.getStringExtra("signInUrl")?.let { println("  sign in: $it") }
        opened.getStringExtra("createAccountUrl")?.let { println("  create account: $it") }
        (opened.getSerializableExtra("pages") as? Array<*>)?.forEachIndexed { i, page ->
            println("  page ${i + 1}: ${(page as TutorialPage).heading}")
        }
    }
}
