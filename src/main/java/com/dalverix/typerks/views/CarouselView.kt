package com.dalverix.typerks.views

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.ViewPager

/**
 * The tutorial's pager; its current page is bound through CarouselViewAdapters.
 */
class CarouselView(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs)
