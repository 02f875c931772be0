/*
 * Gson model pairing a store location's integer key with its nested geolocation object.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class PhysicalLocation {

    @SerializedName("location_key")	        val locationKey: Int? = null
    @SerializedName("geolocation")	        val geolocation: Geolocation? = null

}
