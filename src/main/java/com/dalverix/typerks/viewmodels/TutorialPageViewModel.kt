/*
 * Passes one TutorialPage's text fields through unchanged and resolves its background and
 * foreground names to drawables only when asked.
 */
package com.dalverix.typerks.viewmodels

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.dalverix.typerks.models.TutorialPage

class TutorialPageViewModel(private val page: TutorialPage) {
    val disclaimer = page.disclaimer
    val heading = page.heading
    val description = page.description
    fun background(context: Context): Drawable? {
        // An unknown name gives id 0, and getDrawable then throws Resources.NotFoundException
        // instead of returning null.
        val res = context.resources.getIdentifier(page.background, "drawable", context.packageName)
        return ResourcesCompat.getDrawable(context.resources, res, context.theme)
    }

    fun foreground(context: Context): Drawable? {
        val res = context.resources.getIdentifier(page.foreground, "drawable", context.packageName)
        return ResourcesCompat.getDrawable(context.resources, res, context.theme)
    }
}
