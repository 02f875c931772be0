/*
 * Gson model reading one nullable POSTAL_CODE string from a JSON object.
 */
package com.dalverix.typerks.models

import com.google.gson.annotations.SerializedName

class PostalCodeResponse {
    @SerializedName("POSTAL_CODE")          val postalCode: String? = null
}
