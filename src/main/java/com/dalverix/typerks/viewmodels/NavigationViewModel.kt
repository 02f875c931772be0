/*
 * One-method contract through which a navigation control asks a view model to change page.
 */
package com.dalverix.typerks.viewmodels

interface NavigationViewModel {

    fun changePage(direction: Any): Boolean

}
