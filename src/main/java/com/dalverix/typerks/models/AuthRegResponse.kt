/*
 * Gson model holding the nullable MEMBER_KEY, PROGRAM_KEY, PROGRAM_TOKEN and USER_CVT strings of a
 * JSON reply; absent keys stay null.
 */
package com.dalverix.typerks.models

import com.google.gson.annotations.SerializedName

class AuthRegResponse {
    @SerializedName("MEMBER_KEY")           val memberKey: String? = null
    @SerializedName("PROGRAM_KEY")          val programKey: String? = null
    @SerializedName("PROGRAM_TOKEN")        val programToken: String? = null
    @SerializedName("USER_CVT")             val userCVT: String? = null
}
