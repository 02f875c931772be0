/*
 * WebView that enables JavaScript and DOM storage. Only when hosted by a WebActivity, it also
 * installs an AccessWebChromeClient and exposes a WebAppInterface to page scripts as "Android".
 */
package com.dalverix.typerks.views

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import com.dalverix.typerks.activities.WebActivity
import com.dalverix.typerks.util.webview.AccessWebChromeClient
import com.dalverix.typerks.util.webview.WebAppInterface

class AccessWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        if (context is WebActivity) {
            this.webChromeClient = AccessWebChromeClient(context)
            this.addJavascriptInterface(WebAppInterface(context), "Android")
        }
    }
}
