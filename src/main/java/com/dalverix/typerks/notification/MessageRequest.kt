/*
 * Gson request body for the push message endpoint; MessageAPI.send sets every field, and the
 * annotations give the snake_case JSON names.
 */
package com.dalverix.typerks.notification

import com.google.gson.annotations.SerializedName

class MessageRequest {

    @SerializedName("offer_key")                var offerKey: Int? = null
    @SerializedName("event_type")               var eventType: String? = null
    @SerializedName("location_key")             var locationKey: Int? = null
    @SerializedName("cvt")                      var cvt: String? = null
    @SerializedName("firebase_token")           var firebaseToken: String? = null
    @SerializedName("notification_timestamp_gmt") var notificationTimestampGMT: String? = null
    /**
     * Whole hours from UTC as computed in MessageAPI.send, e.g. 2 for a +02:00 zone.
     */
    @SerializedName("gmt_offset")               var gmtOffset: Int? = null
    @SerializedName("message_body")             var messageBody: String? = null
    @SerializedName("message_title")            var messageTitle: String? = null
    @SerializedName("accept_button_text")       var acceptButtonText: String? = null
    @SerializedName("cancel_button_text")       var cancelButtonText: String? = null
    @SerializedName("accept_action_url")        var acceptActionURL: String? = null

}
