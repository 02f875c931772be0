/*
 * Bridges JavaScript in the activity's WebView to native code: each @JavascriptInterface method
 * can be called from the page and stores data in the app's preferences, drives location permission
 * requests on WebActivity, or answers by evaluating a named JavaScript result function. These
 * methods run on the WebView's background bridge thread, so each call back into the page is posted
 * to the main looper through mainHandler before evaluateJavascript runs. The sign-in values
 * written by storeUserDefaults are the same four that signOut clears. Location setup follows a
 * fixed order: foreground permission, then background permission on Android 10 and later, then
 * geofencing.
 */
package com.dalverix.typerks.util.webview

import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import com.dalverix.typerks.activities.WebActivity
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.firebase.RegistrationIntentService
import com.dalverix.typerks.location.GeofenceManager
import com.dalverix.typerks.models.AuthRegResponse
import com.dalverix.typerks.models.PostalCodeResponse
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.memberKey
import com.dalverix.typerks.util.postalCode
import com.dalverix.typerks.util.programKey
import com.dalverix.typerks.util.programToken
import com.dalverix.typerks.util.userCVT
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

class WebAppInterface constructor(private val activity: WebActivity)
{
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Opened in private mode under the shared PREFS_FILE name, so the extension properties used
     * below read and write the same store.
     */
    private val sharedPreferences = activity.getSharedPreferences(PREFS_FILE, MODE_PRIVATE)


    @JavascriptInterface
    fun storeUserDefaults(authRegResponse: String)
    {
        // Malformed JSON makes Gson throw here, before any preference is written.
        val response = Gson().fromJson(authRegResponse, AuthRegResponse::class.java)

        sharedPreferences?.let {
            it.userCVT = response.userCVT
            it.programToken = response.programToken
            it.programKey = response.programKey
            it.memberKey = response.memberKey
        }

        (activity.application as? AccessApplication)?.populateDeviceInfo()

        // Push registration is queued only after checkPlayServices() passes; otherwise the
        // credentials are still stored, but no registration work runs.
        if (activity.checkPlayServices())
        {
            // Start the registration service.
            val intent = Intent(activity, RegistrationIntentService::class.java)
            RegistrationIntentService.enqueueWork(activity, intent)


        }


    }

    // Requests foreground location permission if needed and reports the result
    // to the page through trackingPermissionsResult().
    @JavascriptInterface
    fun openTrackingPermissions(response: String)
    {
        Log.d("PERMISSIONS", "openTrackingPermissions");

        if (activity.hasForegroundLocationPermissions()){
            // When permission is already granted, the page gets true at once, and background
            // handling follows in the same posted block after the result is sent.
            mainHandler.post{
                activity.webView?.evaluateJavascript("trackingPermissionsResult(true);", null)
                handleBackgroundLocationPermission()
            }
        } else activity.requestForegroundLocationPermissions { result ->
            mainHandler.post{
                activity.webView?.evaluateJavascript(
                    "trackingPermissionsResult($result);",
                    ValueCallback {}
                )
                if(result){
                    handleBackgroundLocationPermission()
                }
            }
        }
    }

    private fun handleBackgroundLocationPermission()
    {
        Log.d("PERMISSIONS", "handleBackgroundLocationPermission");

        // Once we have foreground location permissions (see above) we can handle the
        // background location permission; location and geofencing are set up only if it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            activity.handleBackgroundPermission { granted ->
                if(granted)
                   // A background denial leaves location and geofencing unset, and nothing further
                   // is reported to the page.
                   activity.setupLocationAndGeofencing()
            }
        }
        else
        {
            activity.setupLocationAndGeofencing()
        }
    }

    // Reports whether location tracking permission is currently granted
    // through trackingPermissionsChoiceResult().
    @JavascriptInterface
    fun getTrackingPermissionChoice(response: String)
    {
        Log.d("PERMISSIONS", "getTrackingPermissionChoice");

        // On Q and later the reported choice reflects background permission, so a user with only
        // foreground access is reported as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            val choice = activity.hasBackgroundLocationPermission()
            mainHandler.post{
                activity.webView?.evaluateJavascript(
                    "trackingPermissionsChoiceResult($choice);",
                    null
                )
            }

        } else
        {
            val choice = activity.hasForegroundLocationPermissions()
            mainHandler.post{
                activity.webView?.evaluateJavascript(
                    "trackingPermissionsChoiceResult($choice);",
                    null
                )
            }
        }
    }

    @JavascriptInterface
    fun storePostalCode(postalCodeResponse: String)
    {

        val response = Gson().fromJson(postalCodeResponse, PostalCodeResponse::class.java)

        // Only the postal code is kept; if the parsed value is null, the setter removes the stored
        // one instead.
        sharedPreferences?.postalCode = response.postalCode
    }

    @JavascriptInterface
    fun openNotificationsPermissions(response: String)
    {

        // Reports true without checking or requesting any notification permission.
        mainHandler.post{
            activity.webView?.evaluateJavascript("notificationsPermissionsResult(true);", null)
        }
    }


    // Requests location updates delivered to the activity's location callback,
    // asking for foreground location permission first if it is not granted yet.
    @JavascriptInterface
    fun getLocation(response: String)
    {
        Log.d("PERMISSIONS", "getLocation")

        val request = LocationRequest.create()
        // Intervals are in milliseconds: an update about every 60 s, and never faster than every
        // 30 s, even when other apps receive location more often.
        request.interval = 60000 // 60 seconds
        request.fastestInterval = 30000 // 30 seconds
        request.priority = PRIORITY_BALANCED_POWER_ACCURACY



        if (activity.hasForegroundLocationPermissions())
        {
            // Updates go to the activity's locationCallback and are delivered on the main looper.
            activity.fusedLocationClient.requestLocationUpdates(
                request,
                activity.locationCallback,
                Looper.getMainLooper()
            )
        }
        else activity.requestForegroundLocationPermissions { granted ->
            if (granted)
            {
                // If the permission is refused, no request is made and the page receives no reply.
                activity.fusedLocationClient.requestLocationUpdates(
                    request,
                    activity.locationCallback,
                    Looper.getMainLooper()
                )
            }
        }
    }

    // Reports fixed view offsets to the page through getViewDimensionsResult().
    @JavascriptInterface
    fun getViewDimensions(response: String)
    {

        mainHandler.post{
            // Both offsets are fixed at 0, whatever the view's real layout.
            activity.webView?.evaluateJavascript(
                "getViewDimensionsResult({pixelsFromTop: 0, pixelsFromBottom: 0});",
                null
            )
        }
    }

    @JavascriptInterface
    fun signOut(response: String)
    {
        // Clears the four sign-in values by removing their keys; the stored postal code and the
        // other preferences stay in place.
        sharedPreferences?.let {
            it.userCVT = null
            it.programToken = null
            it.programKey = null
            it.memberKey = null
        }

        GeofenceManager.removeGeofences()
        // Both Firebase calls start asynchronous tasks that are not awaited, so signOut returns
        // before the installation and the messaging token are actually deleted.
        FirebaseInstallations.getInstance().delete()
        FirebaseMessaging.getInstance().deleteToken()
    }
}
