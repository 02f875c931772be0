/*
 * Gson model of an offer's store: a nullable name and its physical location.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class OfferStore {

    @SerializedName("name")	                val name: String? = null
    @SerializedName("physical_location")    val physicalLocation: PhysicalLocation? = null

}
