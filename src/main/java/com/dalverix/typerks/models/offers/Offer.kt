/*
 * Gson model of one offer entry: nullable integer key and value, a title, the offering store, and
 * a double search distance.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class Offer {

    @SerializedName("offer_key")	        val offerKey: Int? = null
    @SerializedName("title")	            val title: String? = null
    @SerializedName("offer_value")	        val value: Int? = null
    @SerializedName("offer_store")	        val store: OfferStore? = null
    @SerializedName("search_distance")	    val searchDistance: Double? = null

}
