/*
 * Hosts a web view loaded from the "url" extra and gives it the location support it needs:
 * permission checks and requests, a Play services check, a start of the LocationManager foreground
 * service, and a callback that passes each fix into the page as JavaScript. Every permission
 * request goes through the private requestPermissions, which stores the caller's callback under
 * its request code before asking the system. onRequestPermissionsResult then removes that entry
 * and calls it with whether any permission was granted. webView and fusedLocationClient are only
 * assigned in onCreate.
 */
package com.dalverix.typerks.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.dalverix.typerks.R
import com.dalverix.typerks.databinding.ActivityWebBinding
import com.dalverix.typerks.location.LocationManager
import com.dalverix.typerks.viewmodels.WebViewModel
import com.dalverix.typerks.views.AccessWebView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices

/**
 * The request codes key permissionCallbacks, so a foreground request and a background request each
 * keep their own callback.
 */
private const val FOREGROUND_LOCATION_REQUEST = 1
private const val BACKGROUND_LOCATION_REQUEST = 2

/**
 * Shows the mobile web page of the "url" extra; the page reaches the app through the "Android"
 * bridge of AccessWebView.
 */
class WebActivity : BaseActivity() {

    /**
     * Null until onCreate binds the layout, so location output that arrives earlier is dropped by
     * the safe call.
     */
    var webView: AccessWebView? = null
    /**
     * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient

    /** Hands each location update to the page. */
    val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            // A null result, or one with no last location, returns without touching the page.
            val location = locationResult?.lastLocation ?: return
            // Double's string form always uses a dot, so 41.88 and -87.63 give
            // "getLocationResult({latitude: 41.88, longitude: -87.63});". The page must define
            // getLocationResult, and the null callback discards the script's return value.
            webView?.evaluateJavascript(
                "getLocationResult({latitude: ${location.latitude}, longitude: ${location.longitude}});",
                null
            )
        }
    }

    /** Answers of the permission requests in flight, by request code. */
    private val permissionCallbacks = HashMap<Int, (Boolean) -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val binding: ActivityWebBinding = DataBindingUtil.setContentView(this, R.layout.activity_web)
        binding.model = WebViewModel(intent.getStringExtra("url"), true)
        webView = binding.webView
    }

    /**
     * Either grant is enough, so access limited to coarse location still counts as foreground.
     */
    fun hasForegroundLocationPermissions(): Boolean =
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) || isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Asks for both permissions in one request; the callback gets true if the user grants at least
     * one of them.
     */
    fun requestForegroundLocationPermissions(callback: (Boolean) -> Unit) {
        requestPermissions(
            FOREGROUND_LOCATION_REQUEST,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            callback
        )
    }

    /** Below Q, foreground access includes the background. */
    fun hasBackgroundLocationPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        else hasForegroundLocationPermissions()

    /**
     * When the permission is already held, the callback runs at once with true; otherwise it runs
     * later from onRequestPermissionsResult.
     */
    fun handleBackgroundPermission(callback: (Boolean) -> Unit) {
        if (hasBackgroundLocationPermission()) callback(true)
        else requestPermissions(
            BACKGROUND_LOCATION_REQUEST,
            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            callback
        )
    }

    /**
     * Only SUCCESS counts; every other status, such as a needed update, gives false.
     */
    fun checkPlayServices(): Boolean =
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS

    /**
     * ContextCompat picks startForegroundService on Android O and later and startService below
     * that.
     */
    fun setupLocationAndGeofencing() {
        ContextCompat.startForegroundService(this, Intent(this, LocationManager::class.java))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // remove both fetches and clears the entry, so a repeated result for the same code calls
        // nothing. An empty grantResults array gives false.
        permissionCallbacks.remove(requestCode)?.invoke(
            grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        )
    }

    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * The callback is stored before asking. A second request with the same code replaces the first
     * callback, which then never runs.
     */
    private fun requestPermissions(requestCode: Int, permissions: Array<String>, callback: (Boolean) -> Unit) {
        permissionCallbacks[requestCode] = callback
        ActivityCompat.requestPermissions(this, permissions, requestCode)
    }
}
