package com.dalverix.typerks.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import com.dalverix.typerks.location.GeofenceManager
import com.dalverix.typerks.objects.AndroidDeviceInfo
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.memberKey
import com.dalverix.typerks.util.programKey
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the device info that MMS registers and the activity in front, for the dialogs of
 * NotificationBroadcastReceiver.
 */
class AccessApplication : Application() {

    /**
     * Process-wide state: it lasts as long as the process, not any one activity.
     */
    companion object {
        var deviceInfo = AndroidDeviceInfo()
        var currentActivity: Activity? = null

        /**
         * A new formatter is made on each read. Z writes the offset with no colon, as -0500, and
         * Locale.US keeps the digits ASCII.
         */
        val formattedDate: String
            get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date())
    }

    override fun onCreate() {
        super.onCreate()
        // Comes before populateDeviceInfo, which calls FirebaseMessaging.
        FirebaseApp.initializeApp(this)
        // Here, since every start of the process comes here, the sticky LocationManager's restart
        // with no activity too; and the bridge's signOut removes the geofences even when location
        // was never set up.
        GeofenceManager.initializeClient(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                // Only the same activity is cleared, so a pause that arrives after the next
                // activity's resume leaves the new one in place.
                if (currentActivity == activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        populateDeviceInfo()
    }

    /** Fills the device info from the stored member and program keys and the Firebase token. */
    fun populateDeviceInfo() {
        val prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
        // A missing key gives null here, but programKey gives an empty string.
        deviceInfo.memberKey = prefs.memberKey
        deviceInfo.programKey = prefs.programKey
        // The token arrives asynchronously. Until then, or if the call fails, pushToken keeps its
        // earlier value.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { deviceInfo.pushToken = it }
    }
}
