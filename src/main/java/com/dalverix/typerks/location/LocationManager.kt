/*
 * Runs a foreground service that receives periodic location fixes, fetches nearby offers page by
 * page from the offers API over Volley, and hands the whole result to GeofenceManager. The
 * companion flag REQUEST_OFFERS ties these parts together: a fix only starts a fetch while the
 * flag is set, the fetch clears it, and the geofence receiver or a failed request sets it again.
 * Offers accumulate in the offers field across page requests until the last page arrives. Each
 * page is requested only from the previous page's listener, so the pages of one cycle always
 * arrive in sequence.
 */
package com.dalverix.typerks.location

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dalverix.typerks.R
import com.dalverix.typerks.models.offers.Offer
import com.dalverix.typerks.models.offers.OffersResponse
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.environment
import com.dalverix.typerks.util.memberKey
import com.dalverix.typerks.util.programToken
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.util.Locale

private const val FOREGROUND_ID = 1
private const val TAG = "LocationManager"

class LocationManager : Service() {

    companion object {

        /**
         * Shared flag that gates fetching. It starts true so the first location fix fetches
         * offers, is cleared when a fetch begins, and is set again by the refresh-zone exit or a
         * failed fetch.
         */
        var REQUEST_OFFERS: Boolean = true

        /**
         * Fixes are requested every 60,000 ms (one minute) and accepted as often as every 30,000
         * ms, at balanced power accuracy.
         */
        fun createLocationRequest() = LocationRequest.create().apply {
            interval = 1000L * 60L * 1L
            fastestInterval = 1000L * 30L * 1L
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }

    /**
     * Asks for offers within 50 miles of the given point, limited to the listed fields, one page
     * per request.
     */
    private val offerRequestUrl = "${environment.offersApiUrl}/v1/offers?access_token=%s&member_key=%s&query=location_labels.label_key:374020890&lon=%f&lat=%f&distance=50mi&fields=offer_store.name,offer_store.physical_location.location_key,offer_key,title,offer_store.physical_location.geolocation.lat,offer_store.physical_location.geolocation.lon,offer_value&page=%d"

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var requestQueue: RequestQueue
    /**
     * Accumulates all pages of the current fetch; GeofenceManager keeps this same list object
     * after setLocationList.
     */
    private var offers: ArrayList<Offer> = ArrayList()

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Asks the system to recreate the service after it is killed, without guaranteeing that
        // onStartCommand is called again; the actual work starts from onCreate, not here.
        return Service.START_STICKY_COMPATIBILITY
    }

    override fun onCreate() {
        // The notification is posted first, so the service is in the foreground before location
        // tracking begins.
        startForeground(FOREGROUND_ID, createNotification())
        initializeClient(this)
        startLocationUpdates()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback stops further fixes and therefore further fetches; registered
        // geofences are left in place.
        stopLocationUpdates()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun initializeClient(context: Context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        requestQueue = Volley.newRequestQueue(context.applicationContext)
        // Fixes arrive on the main looper, as set in startLocationUpdates. Each non-null result
        // passes its latest location to requestOffers, which ignores it unless the flag is set.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult != null) {
                    Log.d(TAG, "onLocationResult location - ${locationResult.lastLocation}")
                    val location = locationResult.lastLocation
                    requestOffers(context, location)
                }
            }
        }
    }

    private fun startLocationUpdates() {
        fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    private fun requestOffers(context: Context, location: Location) {
        // With a fix about every minute, most calls return here between refresh-zone exits.
        if (!REQUEST_OFFERS) return

        // The flag is cleared before the request goes out, so fixes that arrive while pages are
        // loading do not start a second fetch.
        REQUEST_OFFERS = false
        // This empties the list that GeofenceManager also holds, since both refer to the same
        // object.
        offers.clear()
        requestOfferPage(context, location, 1)
    }

    private fun requestOfferPage(context: Context, location: Location, page: Int) {
        val sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val programToken = sharedPreferences?.programToken
        val memberKey = sharedPreferences?.memberKey
        // Format arguments follow the placeholders in the URL: token, member key, then longitude
        // before latitude, then page. Locale.US keeps a decimal point in the coordinates.
        val url = String.format(Locale.US, offerRequestUrl, programToken, memberKey, location.longitude, location.latitude, page)
        val request = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                try {
                    val offersResponse: OffersResponse =
                        Gson().fromJson(response, OffersResponse::class.java)
                    // A response missing info or offers ends the cycle here without registering
                    // any geofences.
                    if (offersResponse.info == null || offersResponse.offers == null) return@Listener
                    offers.addAll(offersResponse.offers.orEmpty())

                    // Paging stops when the page counts are missing or the current page has
                    // reached the total. For totalPages 3, pages 1 and 2 each request the next
                    // page, and page 3 registers all three pages' offers around the fix that
                    // started the cycle.
                    if (
                        offersResponse.info.totalPages == null
                        || offersResponse.info.currentPage == null
                        || offersResponse.info.totalPages <= offersResponse.info.currentPage
                    ) GeofenceManager.setLocationList(location, offers)
                    else requestOfferPage(context, location, page + 1)
                } catch (je: JsonParseException) {
                    Log.e(TAG, "Error with offers JSON response")
                    // A failed cycle lets the next location fetch again.
                    REQUEST_OFFERS = true
                }
            },
            Response.ErrorListener { error ->
                Log.e(TAG, "offer error - $error")
                REQUEST_OFFERS = true
            }
        )
        // The request is sent asynchronously and its listeners run later, so this method returns
        // before any offers are stored.
        requestQueue.add(request)
    }

    private fun createNotification(): Notification {
        // Built on the offers channel id from resources; this is the ongoing notification that
        // startForeground requires.
        return NotificationCompat.Builder(this, getString(R.string.notifications_offers_channel_id))
            .setContentText(getString(R.string.notification_service_text))
            .setSmallIcon(R.mipmap.status_icon)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
    }
}
