package com.dalverix.typerks.objects

import com.google.gson.annotations.SerializedName

/**
 * The device as MMS registers it; RegistrationIntentService posts it as JSON.
 */
class AndroidDeviceInfo {
    /**
     * With Gson's default settings, fields that are still null are left out of the posted JSON.
     */
    @SerializedName("member_key")           var memberKey: String? = null
    @SerializedName("program_key")          var programKey: String? = null
    @SerializedName("push_token")           var pushToken: String? = null
    @SerializedName("location_updated_date") var locationUpdatedDate: String? = null
    @SerializedName("last_used_at")         var lastUsedAt: String? = null
}
