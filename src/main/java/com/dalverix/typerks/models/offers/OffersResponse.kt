/*
 * Top-level Gson model of an offers reply: the offers array plus paging info.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class OffersResponse {
    @SerializedName("offers") val offers: Array<Offer>? = null
    @SerializedName("info") val info: OffersInfo? = null
}
