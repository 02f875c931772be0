/*
 * Gson model of the paging metadata in an offers reply: current page, result and page totals, page
 * size, and the accompanying user geolocation.
 */
package com.dalverix.typerks.models.offers

import com.google.gson.annotations.SerializedName

class OffersInfo {
    @SerializedName("current_page")	        val currentPage: Int? = null
    @SerializedName("total_results")	    val totalResults: Int? = null
    @SerializedName("total_pages") 	        val totalPages: Int? = null
    @SerializedName("results_per_page")	    val resultsPerPage: Int? = null
    @SerializedName("geolocation")	        val geolocation: UserGeolocation? = null
}
