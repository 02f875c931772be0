/*
 * Gives each subclass a NotificationBroadcastReceiver that listens for the
 * MyFirebaseMessagingService.NOTIFICATION action through the app-local broadcast manager. It
 * listens only while the activity is in the foreground: onResume registers a new receiver, and
 * onPause unregisters it and drops it.
 */
package com.dalverix.typerks.activities

import android.content.BroadcastReceiver
import android.content.IntentFilter

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.dalverix.typerks.firebase.MyFirebaseMessagingService
import com.dalverix.typerks.notification.NotificationBroadcastReceiver

/**
 * Base activity that registers for notifications.
 */
open class BaseActivity : AppCompatActivity() {
    /**
     * Holds the receiver registered in the latest onResume. It is null while paused, so onPause
     * never unregisters the same receiver twice.
     */
    private var notificationHandler: BroadcastReceiver? = null

    override fun onResume() {
        super.onResume()
        val receiver = NotificationBroadcastReceiver()
        notificationHandler = receiver
        val filter = IntentFilter()
        filter.addAction(MyFirebaseMessagingService.NOTIFICATION)
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)
    }

    override fun onPause() {
        super.onPause()
        notificationHandler?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        notificationHandler = null
    }
}
