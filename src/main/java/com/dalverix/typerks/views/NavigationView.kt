/*
 * Compound LinearLayout that inflates view_navigation through data binding and draws one dot per
 * page, with the current page's dot styled differently. currPage is 1-based, so page i's dot is
 * child i - 1. createNavDots rebuilds every dot from currPage. setCurrPage restyles only the old
 * and new dots and toggles the back button, so it needs the dots to exist to show anything.
 */
package com.dalverix.typerks.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.get
import androidx.databinding.DataBindingUtil

import com.dalverix.typerks.R
import com.dalverix.typerks.databinding.ViewNavigationBinding
import com.dalverix.typerks.viewmodels.NavigationViewModel

class NavigationView: LinearLayout {

    /**
     * The shorter constructors chain to the three-argument one, so each constructor runs init
     * once.
     */
    constructor(context: Context): this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?): this (context, attributeSet, 0)
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ): super(context, attributeSet, defStyleAttr) { init() }

    constructor(
        context: Context,
        attributeSet: AttributeSet,
        defStyleAttr: Int,
        defStyleRes: Int
    ): super(context, attributeSet, defStyleAttr, defStyleRes) { init() }

    private var currPage = 1
    var viewModel: NavigationViewModel? = null

    var onButtonPressed: ((Int) -> Unit)? = null

    var binding: ViewNavigationBinding? = null

    private fun init() {
        val inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // attachToRoot true adds the inflated layout as this view's children, and the kept binding
        // receives the view model.
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.view_navigation,
            this,
            true
        )
    }

    fun createNavDots(numPages: Int) {
        findViewById<LinearLayout>(R.id.nav_dots).removeAllViews()

        for (i in 1..numPages) {
            val view = View(context)

            // Each dot is nav_dot_size square with half that size on each side, so neighbouring
            // dots sit one dot-width apart.
            val dotSize = context.resources.getDimension(R.dimen.nav_dot_size).toInt()
            val margin = dotSize / 2
            view.layoutParams = LinearLayout
                .LayoutParams(dotSize, dotSize)
                .apply { marginStart = margin; marginEnd = margin }

            view.background = ResourcesCompat.getDrawable(
                context.resources,
                if (i == currPage) R.drawable.nav_dot_current else R.drawable.nav_dot,
                context.theme
            )
            findViewById<LinearLayout>(R.id.nav_dots).addView(view)
        }
    }

    fun setCurrPage(pageNum: Int) {
        // The back button is disabled on page 1 and re-enabled only when leaving page 1, so other
        // moves leave it untouched.
        if (pageNum == 1) {
            findViewById<ImageButton>(R.id.back_button).isEnabled = false
        } else if (currPage == 1) {
            findViewById<ImageButton>(R.id.back_button).isEnabled = true
        }

        // These checks skip dots that do not exist, such as when the page arrives before
        // createNavDots or exceeds the dot count.
        if (currPage <= findViewById<LinearLayout>(R.id.nav_dots).childCount) {
            findViewById<LinearLayout>(R.id.nav_dots)[currPage - 1].background =
                ResourcesCompat.getDrawable(context.resources, R.drawable.nav_dot, context.theme)
        }
        if (pageNum <= findViewById<LinearLayout>(R.id.nav_dots).childCount) {
            findViewById<LinearLayout>(R.id.nav_dots)[pageNum - 1].background =
                ResourcesCompat.getDrawable(context.resources, R.drawable.nav_dot_current, context.theme)
        }
        currPage = pageNum
    }
}
