/*
 * Gson model of a "lat"/"lon" pair; a missing key leaves its value null.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class Geolocation {

    @SerializedName("lat")	                val lat: Double? = null
    @SerializedName("lon")	                val lon: Double? = null

}
