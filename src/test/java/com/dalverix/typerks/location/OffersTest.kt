/*
 * Robolectric tests of the offers flow. A location fix fetches nearby offers into geofences; a
 * failed fetch leaves the fetch armed again; and geofence transitions either send a push request
 * or re-arm the fetch. The @Before step starts BackendStub and stores a CVT, program token and
 * member key. GeofenceManager holds the known offers, and LocationManager.REQUEST_OFFERS is a
 * shared flag that tests set true before a fix to allow a fetch. Private callbacks are reached by
 * reflection, and results are awaited on the main looper with awaitMain.
 */
package com.dalverix.typerks.location

import android.content.Context
import android.content.Intent
import android.location.Location

import com.dalverix.typerks.activities.WebActivity
import com.dalverix.typerks.awaitMain
import com.dalverix.typerks.firebase.MyFirebaseMessagingService
import com.dalverix.typerks.models.offers.Offer
import com.dalverix.typerks.stubs.BackendStub
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

import java.io.File
import java.net.InetSocketAddress
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class OffersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One fixed fix, used both as the current location and as the triggering location of
     * transitions.
     */
    private val loop = Location("fused").apply { latitude = 41.8781; longitude = -87.6298 }

    @Before
    fun signIn() {
        BackendStub.start()
        app.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE).edit()
            .putString("UserCVT", "cvt-1").putString("ProgramToken", "token-1").putString("MemberKey", "mk-1").commit()
    }

    /**
     * Lookups match only by request id; every id gets the same region.
     */
    private fun geofence(id: String) = Geofence.Builder().setRequestId(id).setCircularRegion(0.0, 0.0, 100F)
        .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()

    /** A geofencing intent as Play services builds it. */
    private fun transition(type: Int, vararg ids: String) = Intent().apply {
        // The extras hold the transition type, the serialized geofence list and the triggering
        // location, under the names GeofencingEvent reads.
        putExtra("com.google.android.location.intent.extra.transition", type)
        // Each geofence is serialized with SafeParcelableSerializer into a byte array, and the
        // list goes in an ArrayList.
        putExtra("com.google.android.location.intent.extra.geofence_list",
            ArrayList(ids.map { SafeParcelableSerializer.serializeToBytes(geofence(it) as SafeParcelable) }))
        putExtra("com.google.android.location.intent.extra.triggering_location", loop)
    }

    @Test
    fun aLocationFetchesEveryPageOfNearbyOffersIntoGeofences() {
        // No "url" extra is needed here; the activity is only used to start the service.
        val web = Robolectric.buildActivity(WebActivity::class.java).setup().get()
        // Clearing the known offers makes the lookups below depend on the fetch alone.
        GeofenceManager.setLocationList(loop, ArrayList()) // none known before the fetch
        web.setupLocationAndGeofencing()
        val started = shadowOf(app).nextStartedService
        // Built from the started intent, so the service runs as it was started.
        val service = Robolectric.buildService(LocationManager::class.java, started).create().get()
        // Creating the service is enough to post its foreground notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // Play services hands the location to the callback that the service registered.
        LocationManager.REQUEST_OFFERS = true
        // The private callback is read by reflection and called, as Play services would call it.
        ReflectionHelpers.getField<LocationCallback>(service, "locationCallback")
            .onLocationResult(LocationResult.create(listOf(loop)))

        // Two stores near it are on the stand-in's second page.
        awaitMain { GeofenceManager.getOfferForGeofence(geofence("104")) != null }
        for (near in listOf("101", "102", "103", "104")) assertNotNull(GeofenceManager.getOfferForGeofence(geofence(near)))
        // 105 and 106 must not become offers.
        for (far in listOf("105", "106")) assertNull(GeofenceManager.getOfferForGeofence(geofence(far)))
    }

    @Test
    fun aFailedOrUnreadableAnswerRearmsTheFetchAndCoordinatesKeepTheirDecimalPoint() {
        GeofenceManager.setLocationList(loop, ArrayList())
        // Created without a start intent; only its callback is used.
        val service = Robolectric.buildService(LocationManager::class.java).create().get()
        val callback = ReflectionHelpers.getField<LocationCallback>(service, "locationCallback")
        LocationManager.REQUEST_OFFERS = true

        // No server answers.
        ReflectionHelpers.getField<HttpServer>(BackendStub, "server").stop(0)
        // With no server, the request fails, and the wait expects REQUEST_OFFERS to be true
        // afterwards.
        callback.onLocationResult(LocationResult.create(listOf(loop)))
        awaitMain { LocationManager.REQUEST_OFFERS }

        // A server answers with a body that is not JSON.
        val broken = HttpServer.create(InetSocketAddress("localhost", BackendStub.PORT), 0).apply {
            // The length of 4 matches the four bytes of "oops".
            createContext("/") { it.sendResponseHeaders(200, 4); it.responseBody.use { body -> body.write("oops".toByteArray()) } }
            start()
        }
        callback.onLocationResult(LocationResult.create(listOf(loop)))
        // An answer that can't be parsed must also leave the flag true.
        awaitMain { LocationManager.REQUEST_OFFERS }
        broken.stop(0)

        // The stand-in is back, and the device writes numbers with a decimal comma.
        ReflectionHelpers.setField(BackendStub, "server", null)
        BackendStub.start()
        // The German locale writes decimals with a comma. Offer 101 must still arrive, so the
        // coordinates in the request keep their decimal point.
        Locale.setDefault(Locale.GERMANY)
        callback.onLocationResult(LocationResult.create(listOf(loop)))
        awaitMain { GeofenceManager.getOfferForGeofence(geofence("101")) != null }
    }

    @Test
    fun enteringOfferZonesSendsTheBestOfferAndLeavingTheRefreshCircleRearmsTheFetch() {
        // Read from the stubs directory, relative to the test's working directory.
        val offers = Gson().fromJson(File("stubs/offers.json").readText(), Array<Offer>::class.java)
        GeofenceManager.setLocationList(loop, ArrayList(offers.toList()))
        // The push request takes this token as firebase_token.
        MyFirebaseMessagingService.TOKEN = "fcm-1"

        // Entering two zones at once sends a single push, here for offer 102.
        GeofenceBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_ENTER, "101", "102"))

        awaitMain { BackendStub.posts.any { it.path == "/v1/message/pushmessage" } }
        // single checks that only one push was sent for the two zones.
        val sent = BackendStub.posts.single { it.path == "/v1/message/pushmessage" }
        assertEquals("token-1", sent.accessToken)
        assertEquals(102, sent.body["offer_key"].asInt)
        assertEquals(5002, sent.body["location_key"].asInt)
        assertEquals("cvt-1", sent.body["cvt"].asString)
        assertEquals("fcm-1", sent.body["firebase_token"].asString)
        assertEquals("River North Tires has an offer for you nearby.", sent.body["message_body"].asString)
        assertEquals("/offers/102", sent.body["accept_action_url"].asString)
        // The timestamp has the form yyyy-MM-dd HH:mm:ss, with no zone.
        assertTrue(sent.body["notification_timestamp_gmt"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

        LocationManager.REQUEST_OFFERS = false
        // Leaving the zone named REFRESH_ID sets REQUEST_OFFERS again, so the next fix fetches
        // offers.
        GeofenceBroadcastReceiver().onReceive(app, transition(Geofence.GEOFENCE_TRANSITION_EXIT, "REFRESH_ID"))
        assertTrue(LocationManager.REQUEST_OFFERS)
    }
}
