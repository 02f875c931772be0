/*
 * Handles an offer broadcast by showing an alert dialog over the app's visible activity, built
 * from the intent's title, body and button label extras. Accepting opens the offer link in
 * WebActivity: showOffer adds the stored CVT and program key, loadJsonFile reads the layout JSON
 * from assets, and UIContainer.urlForId turns the authorize entry into the final URL. When no
 * activity is visible the broadcast is only logged.
 */
package com.dalverix.typerks.notification

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.dalverix.typerks.activities.WebActivity
import com.dalverix.typerks.application.AccessApplication
import com.dalverix.typerks.models.UIContainer
import com.dalverix.typerks.util.AppLifecycleObserver
import com.dalverix.typerks.util.PREFS_FILE
import com.dalverix.typerks.util.programKey
import com.dalverix.typerks.util.userCVT
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.LinkedHashMap

class NotificationBroadcastReceiver : BroadcastReceiver() {

    private val logTag = MessageAPI.javaClass.simpleName

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(logTag, " ${intent.dataString}")
        // A dialog needs an activity context, so nothing is shown when there is no current
        // activity or the visibility flag is false.
        AccessApplication.currentActivity?.takeIf { AppLifecycleObserver.ACTIVITY_VISIBLE }?.let { activity ->
            AlertDialog.Builder(activity)
                .setTitle(intent.getStringExtra("title"))
                .setMessage(intent.getStringExtra("body"))
                .setPositiveButton(intent.getStringExtra("call_to_action")) { _, _ ->
                    intent.getStringExtra("call_to_action_link")?.let { url ->
                        showOffer(context, url)
                    }
                }
                .setNegativeButton(intent.getStringExtra("dismiss_action")) { _, _ -> }
                .create()
                .show()
        }
    }

    private fun showOffer(context: Context, url: String) {
        val sharedPreferences = context.getSharedPreferences(
            PREFS_FILE, Context.MODE_PRIVATE
        )

        // Without a stored CVT the offer is not opened at all; program_key is optional.
        sharedPreferences.userCVT?.let { cvt ->
            val params = LinkedHashMap<String, String>()
            params["cvt"] = cvt
            sharedPreferences.programKey?.let { programKey ->
                params["program_key"] = programKey
            }
            params["target_url"] = url

            loadJsonFile(context)?.let { uiContainer ->
                val intent = Intent(context, WebActivity::class.java).apply {
                    // Needed because startActivity is called on the receiver's context rather than
                    // on an activity.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("url", uiContainer.urlForId("authorize", params))
                }
                context.startActivity(intent)
            }
        }
    }

    /**
     * Loads the layout.json from the assets folder and converts the content to its corresponding
     * UIContainer
     */
    private fun loadJsonFile(context: Context): UIContainer? {
        val inputStream = context.assets.open("layout.json")
        val stream = ByteArrayOutputStream()

        try {
            // Copies the asset one byte at a time until read returns -1 at end of stream.
            var i = inputStream.read()
            while (i != -1) {
                stream.write(i)
                i = inputStream.read()
            }
            inputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

        // stream.toString() decodes with the platform default charset; malformed JSON yields null,
        // and showOffer then starts nothing.
        return try {
            Gson().fromJson(stream.toString(), UIContainer::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }

}
