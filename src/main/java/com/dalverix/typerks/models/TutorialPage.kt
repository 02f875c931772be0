/*
 * Gson model for one tutorial page in UIContainer's tutorialPages array; all five text fields stay
 * null when absent, and Serializable allows passing it through Intent extras or Bundles.
 */
package com.dalverix.typerks.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TutorialPage: Serializable {
    @SerializedName("background")           val background: String? = null
    @SerializedName("foreground")           val foreground: String? = null
    @SerializedName("heading")              val heading: String? = null
    @SerializedName("description")          val description: String? = null
    @SerializedName("disclaimer")           val disclaimer: String? = null
}
