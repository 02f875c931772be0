/*
 * Keeps the geofences that cover the current offer set and registers them with the Play services
 * geofencing client. setLocationList rebuilds one large exit-only refresh circle around the given
 * fix plus one circle per offer, then replaces the registered set. The broadcast receiver later
 * calls containsRefreshGeofence and getOfferForGeofence to interpret transitions. initializeClient
 * must run before any other call, since both the client and the lazily built pending intent depend
 * on it.
 */
package com.dalverix.typerks.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import com.dalverix.typerks.models.offers.Offer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

private const val TAG = "Geofence"

object GeofenceManager {
    private const val REFRESH_ID = "REFRESH_ID"
    /**
     * One mile in meters for each offer circle, while the refresh circle below is 12.5 miles.
     */
    private const val LOCATION_RADIUS_METERS = 1609.34F
    private const val REFRESH_RADIUS_METERS = 20116.8F

    private lateinit var geofencingClient: GeofencingClient
    private val geofenceList = ArrayList<Geofence>()
    private var offerList = ArrayList<Offer>()

    /**
     * Built once, on first use, from the client's application context. Reusing the same request
     * code and intent means every call refers to the same pending intent, which lets
     * removeGeofences drop what an earlier add registered.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(geofencingClient.applicationContext, GeofenceBroadcastReceiver::class.java)
        PendingIntent.getBroadcast(
            geofencingClient.applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    fun initializeClient(context: Context) {
        geofencingClient = LocationServices.getGeofencingClient(context)
    }

    fun setLocationList(location: Location, locationList: ArrayList<Offer>) {
        // The caller's list object is kept rather than copied, so when LocationManager clears and
        // refills it in a later fetch, getOfferForGeofence sees those changes.
        offerList = locationList
        geofenceList.clear()
        // The refresh fence goes in first, so it always stays within the first 100 that
        // getGeofencingRequest registers.
        geofenceList.add(
            Geofence.Builder()
                .setRequestId(REFRESH_ID)
                .setCircularRegion(location.latitude, location.longitude, REFRESH_RADIUS_METERS)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()
        )
        for (offer in locationList) {
            // Request ids are the offer keys as strings, the same form getOfferForGeofence matches
            // on; missing coordinates fall back to 0.0, 0.0.
            geofenceList.add(
                Geofence.Builder()
                    .setRequestId(offer.offerKey.toString())
                    .setCircularRegion(offer.store?.physicalLocation?.geolocation?.lat ?: 0.0, offer.store?.physicalLocation?.geolocation?.lon ?: 0.0, LOCATION_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build()
            )
        }
        updateGeofences()
    }

    private fun updateGeofences() {
        // Clears everything registered under this pending intent before the new set is added.
        geofencingClient.removeGeofences(geofencePendingIntent)

        geofencingClient.addGeofences(getGeofencingRequest(), geofencePendingIntent).run {
            addOnSuccessListener { Log.d(TAG, "geofences added successfully") }
            addOnFailureListener { Log.e(TAG, "failed to add geofences") }
        }
    }

    fun containsRefreshGeofence(triggeringGeofences: List<Geofence>): Boolean {
        for (geofence in triggeringGeofences) {
            if (geofence.requestId == REFRESH_ID) return true
        }
        return false
    }

    /**
     * Linear search by request id; returns null for the refresh fence or for an id no longer in
     * the current list.
     */
    fun getOfferForGeofence(geofence: Geofence): Offer? {
        for (offer in offerList) {
            if (offer.offerKey.toString() == geofence.requestId) return offer
        }
        return null
    }

    private fun getGeofencingRequest(): GeofencingRequest {
        return GeofencingRequest.Builder().apply {
            // A fence the device is already inside fires an enter as soon as it is added, so
            // nearby offers can notify without any movement; the exit-only refresh fence is not
            // triggered by this.
            setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            // Only the first 100 geofences are registered.
            addGeofences(if (geofenceList.size > 100) geofenceList.subList(0, 100) else geofenceList)
        }.build()
    }

    fun removeGeofences() {
        geofencingClient.removeGeofences(geofencePendingIntent)
    }
}
