/*
 * Adapters forwarding layout attributes to NavigationView. The view model goes into both the inner
 * binding and the property, the page count rebuilds the dots, the current page restyles them, and
 * the button callback is stored.
 */
@file:JvmName("NavigationViewKt")

package com.dalverix.typerks.views

import androidx.databinding.BindingAdapter

import com.dalverix.typerks.BR
import com.dalverix.typerks.viewmodels.NavigationViewModel

// data binding custom attributes

@BindingAdapter("viewModel")
fun NavigationView.setViewModel(viewModel: NavigationViewModel) {
    binding?.setVariable(BR.viewModel, viewModel)
    this.viewModel = viewModel
}

@BindingAdapter("numPages")
fun NavigationView.setNumPages(numPages: Int) {
    createNavDots(numPages)
}

@BindingAdapter("currentPage")
fun NavigationView.setCurrentPage(pageNum: Int) {
    setCurrPage(pageNum)
}

@BindingAdapter("onButtonPress")
fun NavigationView.setButtonPressListener(onButtonPress: (Int) -> Unit) {
    onButtonPressed = onButtonPress
}
