package com.dalverix.typerks.util

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

// Create a class that observes the app's lifecycle and updates the ACTIVITY_VISIBLE flag accordingly.
class AppLifecycleObserver : LifecycleObserver
{
    // Runs on every ON_START of the observed lifecycle, so the flag turns true each time the app
    // returns to view.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground()
    {
        Log.d("test", "foreground")
        ACTIVITY_VISIBLE = true
    }

    // ON_STOP clears the flag; a later ON_START sets it again.
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground()
    {
        Log.d("test", "background")
        ACTIVITY_VISIBLE = false
    }


    companion object
    {
        /**
         * This flag is true when the application is in the foreground.
         * We can use this var to always know if our application is visible or not to the user
         */
        var ACTIVITY_VISIBLE = false

        /** The one observer that the screens add; adding it again changes nothing. */
        val INSTANCE = AppLifecycleObserver()
    }
}
