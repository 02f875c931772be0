/*
 * Gson model of the user's place in an offers reply: postal code, city, state, county, latitude
 * and longitude as doubles, and a friendly display name; any missing key stays null.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class UserGeolocation {
    @SerializedName("postal_code")	        val postalCode: String? = null
    @SerializedName("city_locality")	    val cityLocality: String? = null
	@SerializedName("state_region")	        val stateRegion: String? = null
    @SerializedName("county") 	            val county: String? = null
    @SerializedName("latitude")	            val latitude: Double? = null
    @SerializedName("longitude")		    val longitude: Double? = null
    @SerializedName("friendly_name")	    val friendlyName: String? = null
}
