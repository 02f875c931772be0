/*
 * Posts a high-priority offer notification built from the title, body and link last stored in the
 * NotificationPref preferences; tapping it opens WebActivity on that link. The notification id and
 * PendingIntent request code come from hashing the link, falling back to the title.
 */
package com.dalverix.typerks.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.dalverix.typerks.R
import com.dalverix.typerks.activities.WebActivity

object NotificationUtil {

    fun showNotification(context: Context) {
        // Missing keys read as empty strings, so the notification still posts with blank text and
        // an empty url extra.
        val sharedPreferences = context.getSharedPreferences("NotificationPref", Context.MODE_PRIVATE)
        val title = sharedPreferences.getString("title", "")
        val body = sharedPreferences.getString("body", "")
        val callToActionLink = sharedPreferences.getString("call_to_action_link", "")

        NotificationCompat.Builder(context, context.getString(R.string.notifications_offers_channel_id)).apply {
            setContentTitle(title)
            setContentText(body)
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setAutoCancel(true)
            setSmallIcon(R.mipmap.status_icon)
            priority = NotificationCompat.PRIORITY_HIGH
            setVibrate(getVibratePattern())
            setSound(getSoundUri())
            color = ContextCompat.getColor(context, R.color.accent)
        }.also { builder ->
            val id = getBestHashCode(callToActionLink, title)
            val intent = Intent(context, WebActivity::class.java).apply {
                putExtra("url", callToActionLink)
            }
            val activity = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT)
            builder.setContentIntent(activity)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, builder.build())
        }
    }

    private fun getSoundUri(): Uri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    /**
     * Millisecond pairs of wait then vibrate: 0 off, 100 on, 0 off, 100 on.
     */
    private fun getVibratePattern() = longArrayOf(0, 100, 0, 100)

    private fun getBestHashCode(vararg values: String?): Int {
        // TextUtils.isEmpty treats null and empty alike; e.g. an empty link and title Sale return
        // Sale's hashCode, and both empty give 0.
        values.forEach { entry -> if (!TextUtils.isEmpty(entry)) return entry.hashCode() }
        return 0
    }
}
