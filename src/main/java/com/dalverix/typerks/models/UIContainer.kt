/*
 * Gson model of the layout JSON: maps ids to web paths, lists tutorial pages, and turns an id plus
 * query parameters into a URL under environment.mobileWebUrl.
 */
package com.dalverix.typerks.models

import android.net.Uri

import com.dalverix.typerks.util.environment
import com.google.gson.annotations.SerializedName

/**
 * Objects loaded from the assets/layout.json file
 */
class UIContainer {

    @SerializedName("webViews")             val webViews: Map<String, String>? = null
    @SerializedName("tutorialPages")        val tutorialPages: Array<TutorialPage>? = null

    fun urlForId(id: String, params: Map<String, String>? = null): String {
        val uri = Uri.parse(environment.mobileWebUrl)
        val builder = uri.buildUpon()
        // An unknown id or a null webViews map adds no path, so only the base URL plus any query
        // parameters is returned.
        webViews?.get(id)?.let {
            builder.appendPath(it)
        }
        params?.entries?.iterator()?.forEach { entry ->
            builder.appendQueryParameter(entry.key, entry.value)
        }
        return builder.toString()
    }

}
