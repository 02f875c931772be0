/*
 * Observable tutorial state with a 1-based current page. changePage moves by an Int offset within
 * 1..numPages and notifies all bindings. Navigation shows on every page but the last, and the
 * create-account button shows only on the last.
 */
package com.dalverix.typerks.viewmodels

import android.view.View

import androidx.databinding.BaseObservable
import androidx.databinding.Bindable

import com.dalverix.typerks.models.TutorialPage

class TutorialViewModel(pages: Array<TutorialPage>, val signInUrl: String, val createAccountUrl: String) : BaseObservable(), NavigationViewModel {
    private var page = 1
    val numPages = pages.size

    @Bindable
    fun getCurrentPage(): Int {
        return page
    }

    @Bindable
    fun setCurrentPage(page: Int) {
        this.page = page
        notifyChange()
    }

    override fun changePage(direction: Any): Boolean {
        // A non-Int direction throws ClassCastException here. On page 1 of 3, -1 gives 0 and
        // returns false, while +1 gives 2 and is applied.
        direction as Int
        if (1 <= page + direction && numPages >= page + direction) {
            page += direction
            notifyChange()
            return true
        }
        return false
    }

    fun getNavigationVisibility(): Int {
        return if (getCurrentPage() == numPages)
            View.GONE
        else
            View.VISIBLE
    }

    fun getCreateAccountButtonVisibility(): Int {
        return if (getCurrentPage() == numPages)
            View.VISIBLE
        else
            View.GONE
    }
}
