package com.dalverix.typerks.firebase

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.objects.AndroidDeviceInfo
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.REGISTRATION_COMPLETE
import com.dalverix.typerks.util.SENT_TOKEN_TO_SERVER
import com.dalverix.typerks.util.environment
import com.dalverix.typerks.util.userCVT
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import org.json.JSONObject

class RegistrationIntentService : JobIntentService() {

    private lateinit var requestQueue: RequestQueue

    /**
     * The queue is built on the first job and shared by later ones; the request is only enqueued
     * here, so the job can finish before the server responds.
     */
    override fun onHandleWork(intent: Intent) {
        requestQueue = sharedQueue ?: Volley.newRequestQueue(applicationContext).also { sharedQueue = it }

        val token: String? = MyFirebaseMessagingService.TOKEN

        // Getting values from shared preference
        val pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        val cvt = pref.userCVT

        // Update server deviceInfo when new token is received & if CVT exists into preference; else close.
        if (token != null && cvt != null) {
            try {
                Log.i(LOG_TAG, "Firebase Token available")
                sendRegistrationToServer()
                // Indicates the device registration was a success
                pref.edit {
                    // Set once the request is queued without throwing, not when the server accepts
                    // it; a later Volley error does not reset it.
                    putBoolean(SENT_TOKEN_TO_SERVER, true)
                }
            } catch (e: Exception) {
                // Catches failures while building or queueing the request, such as a JSON body
                // that cannot be parsed.
                Log.d(LOG_TAG, "Failed to complete token refresh", e)
                // Indicates the device registration failed
                pref.edit {
                    putBoolean(SENT_TOKEN_TO_SERVER, false)
                }
            }
            // Notify to registrationComplete subscribers that a registration token has been received
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(REGISTRATION_COMPLETE))
        }
    }

    /** Sends details of the deviceInfo to the sever */
    private fun sendRegistrationToServer() {
        val deviceInfo: AndroidDeviceInfo = AccessApplication.deviceInfo
        // Request initialization for registering the deviceInfo with MMS
        val url =
            "${environment.mmsUrl}/v1/members/${deviceInfo.memberKey}/devices?access_token=ACCESS_TOKEN_PLACEHOLDER&program_key=${deviceInfo.programKey}"

        val gson = Gson()
        // Updating the timestamps
        deviceInfo.apply {
            locationUpdatedDate = AccessApplication.formattedDate
            lastUsedAt = AccessApplication.formattedDate
        }
        // The Gson output of deviceInfo is re-parsed into a JSONObject, which makes
        // JsonObjectRequest issue a POST.
        val jsonBody = gson.toJson(deviceInfo)
        val request = JsonObjectRequest(url, JSONObject(jsonBody),
            Response.Listener { response ->
                // Response received from the server
                Log.i(LOG_TAG, response.toString())
            },
            Response.ErrorListener { error -> Log.e(LOG_TAG, "offer error - $error") })
        // Make the request to MMS
        requestQueue.add(request)
    }

    companion object {
        private const val LOG_TAG = "RegIntentService"

        /** Unique job ID for this service */
        private const val jobId = 42

        private var sharedQueue: RequestQueue? = null

        /** Convenience method for enqueuing work in to this service */
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, RegistrationIntentService::class.java, jobId, intent)
        }
    }
}
