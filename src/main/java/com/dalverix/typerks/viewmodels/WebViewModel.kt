/*
 * Holds a web screen's URL and a loading flag, from which two complementary visibilities derive:
 * the spinner while loading, the web view otherwise.
 */
package com.dalverix.typerks.viewmodels

import android.view.View

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

import com.dalverix.typerks.BR

class WebViewModel(val url: String?, private var viewLoading: Boolean) : BaseObservable() {

    var isLoading: Boolean
        get() {
            return viewLoading
        }
        set(isLoading) {
            viewLoading = isLoading
            // Only the derived properties are notified, since they are what bindings read.
            notifyPropertyChanged(BR.spinnerVisibility)
            notifyPropertyChanged(BR.webViewVisibility)
        }
    val spinnerVisibility: Int
        @Bindable get() = (if (viewLoading) View.VISIBLE else View.GONE)
    val webViewVisibility: Int
        @Bindable get() = (if (viewLoading) View.GONE else View.VISIBLE)

}
