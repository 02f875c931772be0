/*
 * Maps the 1-based "currentPage" attribute onto the carousel's zero-based currentItem.
 */
@file:JvmName("CarouselViewKt")

package com.dalverix.typerks.views

import androidx.databinding.BindingAdapter

@BindingAdapter("currentPage")
fun CarouselView.setCurrentPage(pageNum: Int) {
    currentItem = pageNum - 1
}
