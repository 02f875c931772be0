/*
 * Robolectric tests of SplashActivity's routing. Each test sets up preferences, runs the splash
 * through routeAfterSplash and checks the intent it started next. routeAfterSplash idles the main
 * looper for one second and asserts that nothing has started yet. It then idles one more second
 * and expects the splash to be finishing, which puts the routing delay between one and two
 * seconds.
 */
package com.dalverix.typerks.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.TextView

import com.dalverix.typerks.R
import com.dalverix.typerks.models.TutorialPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default intent has no extras; a test passes its own intent to add a call_to_action_link.
     * The splash is returned as well, so its own views can be checked.
     */
    private fun routeAfterSplash(intent: Intent = Intent(app, SplashActivity::class.java)): Pair<SplashActivity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // peek doesn't consume the intent, so nextStartedActivity below still returns it.
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        return splash to shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstRunShowsVersionAndOpensTutorialWithPagesAndUrls() {
        val (splash, next) = routeAfterSplash()

        assertEquals("Version 1.0", splash.findViewById<TextView>(R.id.version_number).text.toString())
        val notifications = app.getSystemService(NotificationManager::class.java)
        // The offers channel must already exist by the time routing ends.
        assertNotNull(notifications.getNotificationChannel(app.getString(R.string.notifications_offers_channel_id)))
        assertEquals(TutorialActivity::class.java.name, next.component?.className)
        val pages = next.getSerializableExtra("pages") as Array<*>
        // The pages arrive as a Serializable array whose order is the order of the tutorial.
        assertEquals(listOf("Offers near you", "Told when you arrive", "Get started"), pages.map { (it as TutorialPage).heading })
        // No program key is stored, so the program_key parameter is present but empty.
        assertEquals("http://localhost:8089/mobile/sign-in?program_key=", next.getStringExtra("signInUrl"))
        assertEquals("http://localhost:8089/mobile/create-account?program_key=", next.getStringExtra("createAccountUrl"))
    }

    @Test
    fun cvtOfTheOldPrefsIsCopiedOnceAndOpensAuthorizeWithTargetUrl() {
        // The old "application_settings" file keeps the CVT under "token" and the key under
        // "program_key"; the expected URL shows both being used.
        app.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit()
            .putString("token", "cvt-1").putString("program_key", "pk-1").commit()
        val intent = Intent(app, SplashActivity::class.java).putExtra("call_to_action_link", "/offers/7")

        val next = routeAfterSplash(intent).second

        assertEquals(WebActivity::class.java.name, next.component?.className)
        // The link "/offers/7" is URL-encoded into target_url, which comes after cvt and
        // program_key.
        assertEquals(
            "http://localhost:8089/mobile/authorize?cvt=cvt-1&program_key=pk-1&target_url=%2Foffers%2F7",
            next.getStringExtra("url")
        )

        // Migrated once: a later CVT in the old prefs is not copied again.
        app.getSharedPreferences("application_settings", Context.MODE_PRIVATE).edit().putString("token", "cvt-2").commit()
        // A second run with no link extra has no target_url and still carries cvt-1. This shows
        // the value was copied into the new store and the old file's later value is not read.
        assertEquals(
            "http://localhost:8089/mobile/authorize?cvt=cvt-1&program_key=pk-1",
            routeAfterSplash().second.getStringExtra("url")
        )
    }

    @Test
    fun tutorialSeenWithoutCvtOpensCreateAccount() {
        // The tutorial is marked as seen in "shared_prefs", but no CVT is stored, so the route
        // goes straight to create-account in WebActivity.
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit().putBoolean("ShowTutorial", false).commit()

        val next = routeAfterSplash().second

        assertEquals(WebActivity::class.java.name, next.component?.className)
        assertEquals("http://localhost:8089/mobile/create-account?program_key=", next.getStringExtra("url"))
    }
}
