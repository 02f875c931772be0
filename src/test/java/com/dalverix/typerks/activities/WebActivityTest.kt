/*
 * Robolectric tests of WebActivity and its JavaScript bridge WebAppInterface. startWeb opens the
 * activity with a "url" extra. answer reads the last script the app evaluated in the web view,
 * which is how the app replies to the page. answerPermissions delivers the user's reply to the
 * permission request in flight. The tests cover page loading and link routing, the page's
 * geolocation prompt, preference storage and sign-out through the bridge, the two-step tracking
 * permission flow and location updates.
 */
package com.dalverix.typerks.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.ProgressBar

import com.dalverix.typerks.R
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.location.LocationManager
import com.dalverix.typerks.util.webview.WebAppInterface
import com.dalverix.typerks.views.AccessWebView
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pageUrl = "http://localhost:8089/mobile/create-account"

    private fun startWeb() = Robolectric.buildActivity(
        WebActivity::class.java, Intent(app, WebActivity::class.java).putExtra("url", pageUrl)
    ).setup().get()

    /** What the app last answered to the page. */
    private fun WebActivity.answer(): String? {
        // Idling first lets replies that were posted to the main looper be evaluated before the
        // read.
        ShadowLooper.idleMainLooper()
        // ShadowWebView keeps only the latest script, so each check sees the newest reply.
        return (shadowOf(webView) as ShadowWebView).lastEvaluatedJavascript
    }

    /** The user's answer to the permission request in flight, delivered as the system does. */
    private fun WebActivity.answerPermissions(granted: Boolean) {
        // The system never answers under Robolectric, so Activity's pending-request flag stays
        // set. Clearing it lets a following request, such as the background one after the
        // foreground one, go through as it would on a device.
        ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
        val request = shadowOf(this).lastRequestedPermission
        // The shadow app also records the grant, so later checkSelfPermission calls, such as
        // hasBackgroundLocationPermission, see it.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result, so a denial of two permissions gives
        // false in WebActivity's any check.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun opensTheUrlWithTheSpinnerAndKeepsOnlyMobileWebLinks() {
        val web = startWeb()
        val view = web.findViewById<AccessWebView>(R.id.web_view)
        val spinner = web.findViewById<ProgressBar>(R.id.spinner)
        // Before onPageFinished, the spinner shows and the web view is hidden.
        assertEquals(pageUrl, shadowOf(view).lastLoadedUrl)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals(View.GONE, view.visibility)

        val client = shadowOf(view).webViewClient
        // Called directly, in place of the WebView finishing the load.
        client.onPageFinished(view, pageUrl)
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, view.visibility)

        // false lets the web view load the link itself, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://localhost:8089/mobile/offers/7"))
        assertNull(shadowOf(web).nextStartedActivity)
        // Other links return true and become an ACTION_VIEW intent for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://stores.example/map"))
        val outside = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://stores.example/map", outside.dataString)

        // A link that no installed app handles is dropped, not a crash.
        shadowOf(app).checkActivities(true)
        // After checkActivities(true), startActivity throws ActivityNotFoundException for an
        // intent no activity resolves, as on a device; the client must still return true.
        assertTrue(client.shouldOverrideUrlLoading(view, "unknown-app:open"))
    }

    @Test
    fun aPageAskingForLocationIsAnsweredWhenTheUserRefuses() {
        val web = startWeb()
        var allowed: Boolean? = null
        // No location permission is held yet, so the prompt leads to a permission request. The
        // lambda records the allow flag that the app passes back.
        shadowOf(web.webView).webChromeClient.onGeolocationPermissionsShowPrompt(pageUrl) { _, allow, _ -> allowed = allow }
        web.answerPermissions(false)
        assertEquals(false, allowed)
    }

    @Test
    fun bridgeStoresTheUserDefaultsAndSignOutClearsThem() {
        val web = startWeb()
        // The bridge methods are called directly, without going through JavaScript.
        val bridge = WebAppInterface(web)
        val prefs = app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

        // The JSON keys map to UserCVT, ProgramToken, ProgramKey and MemberKey in "shared_prefs".
        // The member key also reaches AccessApplication.deviceInfo.
        bridge.storeUserDefaults("""{"USER_CVT":"cvt-1","PROGRAM_TOKEN":"token-1","PROGRAM_KEY":"pk-1","MEMBER_KEY":"mk-1"}""")
        assertEquals(
            listOf("cvt-1", "token-1", "pk-1", "mk-1"),
            listOf("UserCVT", "ProgramToken", "ProgramKey", "MemberKey").map { prefs.getString(it, null) }
        )
        assertEquals("mk-1", AccessApplication.deviceInfo.memberKey)

        // An empty argument is enough for signOut to remove all four keys.
        bridge.signOut("")
        assertEquals(listOf<String?>(null, null, null, null),
            listOf("UserCVT", "ProgramToken", "ProgramKey", "MemberKey").map { prefs.getString(it, null) })
    }

    @Test
    fun trackingPermissionsAnswerThePageAndStartLocationOnceGranted() {
        // In the first activity the user refuses foreground location, so the page gets false and
        // no service starts.
        val denied = startWeb()
        val bridge = WebAppInterface(denied)
        bridge.openTrackingPermissions("")
        denied.answerPermissions(false)
        assertEquals("trackingPermissionsResult(false);", denied.answer())
        assertNull(shadowOf(app).nextStartedService)

        val web = startWeb()
        WebAppInterface(web).openTrackingPermissions("")
        // Granting foreground access answers the page with true, and a second request for
        // background access alone follows.
        web.answerPermissions(true)
        assertEquals("trackingPermissionsResult(true);", web.answer())
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(web).lastRequestedPermission.requestedPermissions.toList())
        // Granting background access as well starts LocationManager.
        web.answerPermissions(true)
        assertEquals(LocationManager::class.java.name, shadowOf(app).nextStartedService.component?.className)

        // With both permissions held, the page's choice query is answered with true.
        WebAppInterface(web).getTrackingPermissionChoice("")
        assertEquals("trackingPermissionsChoiceResult(true);", web.answer())
    }

    @Test
    fun locationUpdatesArePassedToThePage() {
        val web = startWeb()
        val location = Location("fused").apply { latitude = 41.88; longitude = -87.63 }

        // The activity's callback is called directly, as Play services would deliver a fix.
        web.locationCallback.onLocationResult(LocationResult.create(listOf(location)))

        assertEquals("getLocationResult({latitude: 41.88, longitude: -87.63});", web.answer())
    }
}
