/*
 * Sends a push message request for an offer event to the message service over Volley. send fills a
 * MessageRequest from its arguments, the stored CVT, the Firebase token and a local timestamp,
 * serializes it with Gson into a JSONObject, and posts it with an Access-Token header read from
 * shared preferences. The request runs asynchronously on a queue created on first use and kept for
 * later calls; replies and errors are only logged.
 */
package com.dalverix.typerks.notification

import android.content.Context

import com.dalverix.typerks.firebase.MyFirebaseMessagingService
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.environment
import com.dalverix.typerks.util.programToken
import com.dalverix.typerks.util.userCVT
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson

import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Divisor that turns a millisecond time zone offset into whole hours for gmtOffset.
 */
const val millisecondsPerHour = 60 * 60 * 1000

object MessageAPI {

    // constants

    private val TAG = javaClass.simpleName
    /**
     * Evaluated once when the object initializes, so later changes to environment.messageApiUrl
     * are not picked up.
     */
    private val MESSAGE_URL = "${environment.messageApiUrl}/v1/message/pushmessage"
    private var requestQueue: RequestQueue? = null

    // helper functions

    fun send(
        context: Context,
        eventType: EventType,
        offerKey: Int,
        locationKey: Int,
        title: String?,
        message: String,
        acceptButtonText: String,
        cancelButtonText: String,
        acceptActionURL: String
    ) {
        // Builds the queue from the first caller's context and reuses it on every later call;
        // Volley.newRequestQueue also starts its dispatcher threads.
        val queue = requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }

        val params = MessageRequest()

        // create the timestamp
        val now = System.currentTimeMillis() // timestamp in milliseconds
        val pattern = "yyyy-MM-dd HH:mm:ss"
        val timestamp = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(now))

        // create the parameters
        params.apply {
            this.eventType = eventType.key
            this.offerKey = offerKey
            this.locationKey = locationKey
            this.cvt = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).userCVT
            firebaseToken = MyFirebaseMessagingService.TOKEN
            notificationTimestampGMT = timestamp
            // getOffset(now) includes any daylight saving in effect at now; e.g. 7,200,000 ms /
            // 3,600,000 = 2.
            gmtOffset = TimeZone.getDefault().getOffset(now) / millisecondsPerHour
            messageBody = message
            messageTitle = title
            this.acceptButtonText = acceptButtonText
            this.cancelButtonText = cancelButtonText
            this.acceptActionURL = acceptActionURL
        }

        // Goes through a Gson string because JsonObjectRequest needs an org.json JSONObject body;
        // Gson leaves out null fields such as a null title.
        val jsonString = Gson().toJson(params)
        val jsonObject = JSONObject(jsonString)

        val successListener = object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                Log.i(TAG, response.toString())
            }
        }

        val errorListener = object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                Log.e(TAG, "offer error - $error")
            }
        }

        val request = object : JsonObjectRequest(MESSAGE_URL, jsonObject, successListener, errorListener) {
            override fun getHeaders(): MutableMap<String, String> {
                // Copied because Volley's base getHeaders returns an empty immutable map; the
                // token is read when Volley asks for headers, and a missing one is sent as an
                // empty string.
                val headers = HashMap<String, String>(super.getHeaders())
                headers["Content-Type"] = "application/json"
                val sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                headers["Access-Token"] = sharedPreferences.programToken.orEmpty()
                return headers
            }
        }

        queue.add(request)
    }
}
