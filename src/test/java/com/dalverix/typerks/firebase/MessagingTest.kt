/*
 * Robolectric tests of push handling. A new Firebase token registers the device with the backend,
 * and an incoming message shows as a dialog over the visible activity or as a notification when
 * the app is in the background. signIn stores a CVT, member key and program key in "shared_prefs"
 * and marks the tutorial as seen; both tests use it. BackendStub records the posted requests, and
 * the tests wait for them with awaitMain, since HTTP answers arrive through the main looper.
 */
package com.dalverix.typerks.firebase

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalverix.typerks.activities.SplashActivity
import com.dalverix.typerks.activities.WebActivity
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.awaitMain
import com.dalverix.typerks.stubs.BackendStub
import com.dalverix.typerks.util.AppLifecycleObserver
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun signIn() {
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit()
            .putString("UserCVT", "cvt-1").putString("MemberKey", "mk-1").putString("ProgramKey", "pk-1")
            .putBoolean("ShowTutorial", false).commit()
    }

    @Test
    fun newTokenWithACvtRegistersTheDevice() {
        BackendStub.start()
        signIn()
        (app as AccessApplication).populateDeviceInfo()
        // Set when the local "registrationComplete" broadcast arrives.
        var completed = false
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { completed = true }
        }, IntentFilter("registrationComplete"))

        // onNewToken only queues work, and Robolectric's JobScheduler leaves it pending, so the
        // test runs it by hand below.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        // What JobScheduler does with the queued work: runs it in RegistrationIntentService.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        // single also checks that exactly one job was queued.
        assertEquals(RegistrationIntentService::class.java.name, job.service.className)
        val service = Robolectric.buildService(RegistrationIntentService::class.java).create().get()
        // onHandleWork is protected, so reflection calls it with an empty intent, as the job
        // would.
        ReflectionHelpers.callInstanceMethod<Unit>(service, "onHandleWork", ClassParameter.from(Intent::class.java, Intent()))

        // The wait needs both the broadcast and the recorded post.
        awaitMain { completed && BackendStub.posts.any { it.path == "/v1/members/mk-1/devices" } }
        // The post goes to a path that holds the member key. Its body is the device info JSON,
        // whose keys were filled by populateDeviceInfo above.
        val body = BackendStub.posts.last { it.path == "/v1/members/mk-1/devices" }.body
        assertEquals("mk-1", body["member_key"].asString)
        assertEquals("pk-1", body["program_key"].asString)
        // The flag is true once registration has finished.
        assertTrue(app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).getBoolean("sentTokenToServer", false))
    }

    @Test
    fun messageShowsADialogInFrontAndANotificationInTheBackground() {
        signIn()
        // RemoteMessage reads the notification title and body from the gcm.n keys; the other three
        // entries are plain data.
        val message = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Offer nearby")
            putString("gcm.n.body", "Loop Coffee has an offer")
            putString("call_to_action", "View")
            putString("dismiss_action", "Later")
            putString("call_to_action_link", "/offers/101")
        })
        val messaging = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        // Android starts the manifest's providers before the app; Robolectric only on first use.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.lifecycle-process")?.close()
        // setup leaves the splash resumed, so AccessApplication's lifecycle callback makes it
        // currentActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(AppLifecycleObserver.ACTIVITY_VISIBLE)
        assertSame(splash.get(), AccessApplication.currentActivity)

        // While the app is in front, the link is saved in "NotificationPref" and an AlertDialog
        // opens over currentActivity.
        messaging.onMessageReceived(message)
        ShadowLooper.idleMainLooper()
        assertEquals("/offers/101", app.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE).getString("call_to_action_link", null))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Offer nearby", shadowOf(dialog).title)
        // The positive button opens WebActivity at the authorize URL with the CVT, the program key
        // and the encoded link, the same form the splash builds.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val offer = shadowOf(app).nextStartedActivity
        assertEquals(WebActivity::class.java.name, offer.component?.className)
        assertEquals("http://localhost:8089/mobile/authorize?cvt=cvt-1&program_key=pk-1&target_url=%2Foffers%2F101", offer.getStringExtra("url"))

        // ProcessLifecycleOwner tells of the stop after a short delay.
        splash.pause().stop()
        // Idling one second lets ProcessLifecycleOwner's delayed stop report arrive.
        // onActivityPaused has already cleared currentActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(AppLifecycleObserver.ACTIVITY_VISIBLE)
        assertNull(AccessApplication.currentActivity)

        // In the background a notification is posted instead. Its content intent carries the raw
        // link as "url", not the authorize URL.
        messaging.onMessageReceived(message)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Offer nearby", shadowOf(notification).contentTitle)
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(WebActivity::class.java.name, opens.component?.className)
        assertEquals("/offers/101", opens.getStringExtra("url"))
    }
}
