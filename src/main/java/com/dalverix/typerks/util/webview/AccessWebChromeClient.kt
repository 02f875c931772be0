/*
 * Answers a web page's geolocation request by first making sure the hosting WebActivity holds the
 * needed Android location permissions, then replying through the WebView callback. Permission
 * prompts are asynchronous, so each branch passes a lambda that invokes the callback once the
 * grant result arrives.
 */
package com.dalverix.typerks.util.webview

import android.os.Build
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import com.dalverix.typerks.activities.WebActivity

class AccessWebChromeClient(private val activity: WebActivity) : WebChromeClient()
{
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    )
    {
        super.onGeolocationPermissionsShowPrompt(origin, callback)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {/*
 * On Android 10 (Q) and higher, foreground location permissions are obtained first,
 * only then the background location permission is handled.
 */
        if (activity.hasForegroundLocationPermissions())
                handleBackgroundPermission(origin, callback)
            else activity.requestForegroundLocationPermissions { granted ->
                if (granted) handleBackgroundPermission(origin, callback)
                else callback?.invoke(origin, false, false)
            }
        }
        else // Android 9 (P) and lower
        {
            // Below Q there is no separate background permission, so the foreground grant alone
            // decides both allow and retain; a retain of true lets the WebView keep the origin's
            // answer beyond the page.
            if (activity.hasForegroundLocationPermissions()) callback?.invoke(origin, true, true)
            else activity.requestForegroundLocationPermissions { granted ->
                callback?.invoke(origin, granted, granted)
            }
        }

    }

    private fun handleBackgroundPermission(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    )
    {
        // The same result is passed for allow and retain, so a denial reaches the page as false
        // for both.
        activity.handleBackgroundPermission { granted ->
            callback?.invoke(origin, granted, granted)
        }
    }
}
