/*
 * Handles Firebase Cloud Messaging callbacks for new push tokens and incoming messages. A new
 * token goes into the companion's TOKEN field, and a RegistrationIntentService job is queued,
 * which reads that field rather than the intent. For each message, the notification title and body
 * and five data-payload values are saved to the "NotificationPref" preferences, replacing earlier
 * values. The same values are then sent either as a local broadcast to a visible activity or as a
 * system notification.
 */
package com.dalverix.typerks.firebase

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dalverix.typerks.notification.NotificationUtil
import com.dalverix.typerks.util.AppLifecycleObserver
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

private const val LOG_TAG = "MyFirebaseService"

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Process-wide and mutable; it stays null until onNewToken runs in this process.
         */
        var TOKEN: String? = null
        const val NOTIFICATION = "firebase-notification"
    }

    override fun onNewToken(token: String) {
        Log.i(LOG_TAG, "Firebase Token received")
        // This must be set before the job is queued, because the job reads TOKEN and not the
        // intent.
        TOKEN = token

        // Registering device token in the application
        val intent = Intent(this, RegistrationIntentService::class.java)
        RegistrationIntentService.enqueueWork(this, intent)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i("FCM", "Message received")
        // The visibility flag is read once, so the branch below uses the state at the time the
        // message arrived.
        val activityVisible = AppLifecycleObserver.ACTIVITY_VISIBLE

        // Both values are null for a data-only message, and any missing data key below is also
        // null.
        val title = remoteMessage.notification?.title
        val body = remoteMessage.notification?.body
        // Data payload
        val data = remoteMessage.data
        val callToAction = data["call_to_action"]
        val dismissAction = data["dismiss_action"]
        val callToActionLink = data["call_to_action_link"]
        val positiveUrl = data["positive_url"]
        val negativeUrl = data["negative_url"]

        // Storing details in shared preference
        getSharedPreferences("NotificationPref", Context.MODE_PRIVATE).edit {
            putString("title", title)
            putString("body", body)
            putString("call_to_action", callToAction)
            putString("dismiss_action", dismissAction)
            putString("call_to_action_link", callToActionLink)
            putString("positive_url", positiveUrl)
            putString("negative_url", negativeUrl)
        }

        // The local broadcast reaches only receivers in this app registered for the NOTIFICATION
        // action, and its extras use the same keys as the preferences.
        if (activityVisible) {
            // Create localBroadcastManager to notify the activity
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(NOTIFICATION).apply {
                putExtra("title", title)
                putExtra("body", body)
                putExtra("call_to_action", callToAction)
                putExtra("dismiss_action", dismissAction)
                putExtra("call_to_action_link", callToActionLink)
                putExtra("positive_url", positiveUrl)
                putExtra("negative_url", negativeUrl)
            })
        } else {
            // App in background
            NotificationUtil.showNotification(applicationContext)
        }
    }
}
