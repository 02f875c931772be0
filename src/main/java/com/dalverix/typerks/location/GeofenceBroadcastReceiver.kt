/*
 * Handles geofence transition broadcasts delivered through the pending intent that GeofenceManager
 * registers. A refresh-zone exit sets LocationManager.REQUEST_OFFERS, so the next location fix
 * fetches offers again. Entering offer zones picks one matching offer and sends a GEOFENCE message
 * through MessageAPI. Offer lookup goes through GeofenceManager, so it depends on the list last
 * passed to setLocationList.
 */
package com.dalverix.typerks.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.dalverix.typerks.R
import com.dalverix.typerks.models.offers.Offer
import com.dalverix.typerks.notification.EventType
import com.dalverix.typerks.notification.MessageAPI
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent

private const val TAG = "Geofence"

class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An error event carries no usable transition, so only the status text is logged before
        // returning.
        if (geofencingEvent.hasError()) {
            val errorMessage = GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
            Log.e(TAG, errorMessage)
            return
        }

        when (val geofenceTransition = geofencingEvent.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT -> {
                val triggeringGeofences = geofencingEvent.triggeringGeofences

                // A refresh exit only re-arms fetching and returns, so any offer fences that
                // exited in the same event are never examined.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && GeofenceManager.containsRefreshGeofence(triggeringGeofences)) {
                    Log.d(TAG, "exited refresh zone")
                    LocationManager.REQUEST_OFFERS = true
                    return
                }

                // Exits from offer fences match neither branch and are dropped without any action.
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    Log.d(TAG, "entered offer zone")
                    var newOffer: Offer? = null
                    for (geofence in triggeringGeofences) {
                        val offer = GeofenceManager.getOfferForGeofence(geofence)
                        // The first known offer is taken, then replaced only when both values are
                        // non-null and the new one is larger. Values 5, null, 8 end on 8, but null
                        // followed by 10 keeps the first, null-valued offer.
                        if (offer != null && (newOffer == null || (offer.value != null && newOffer.value != null && offer.value > newOffer.value))) {
                            newOffer = offer
                        }
                    }
                    // A message needs both the offer key and the store's location key; if either
                    // is null, or the context is null, no notification is sent.
                    if (newOffer != null) {
                        val offerId = newOffer.offerKey
                        if (offerId != null) {
                            val storeId = newOffer.store?.physicalLocation?.locationKey
                            if (storeId != null) {
                                context?.let {
                                    // The final argument is a path string built from the same
                                    // offer key that is passed as the event id.
                                    MessageAPI.send(
                                        context,
                                        EventType.GEOFENCE,
                                        offerId,
                                        storeId,
                                        newOffer.title,
                                        context.getString(R.string.notification_message, newOffer.store?.name),
                                        context.getString(R.string.notification_accept),
                                        context.getString(R.string.notification_cancel),
                                        "/offers/$offerId"
                                    )
                                }
                            }
                        }
                    }
                    return
                }
            }
            else -> Log.e(TAG, "geofence transition was not an enter or an exit")
        }
    }
}
