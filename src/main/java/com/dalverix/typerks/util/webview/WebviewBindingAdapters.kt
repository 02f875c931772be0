/*
 * Data-binding adapters for WebView. The "url" adapter loads any non-null address. The
 * "onPageLoad" adapter installs a WebViewClient that calls the callback after each page finishes.
 * Both shouldOverrideUrlLoading overloads route through handleUrl. It keeps URLs matching
 * environment.mobileWebUrl's scheme, host, port and path prefix inside the view, and sends every
 * other URL to an ACTION_VIEW intent.
 */
package com.dalverix.typerks.util.webview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.databinding.BindingAdapter

import com.dalverix.typerks.util.environment

@BindingAdapter("url")
fun WebView.setUrl(url: String?) {
    if (url != null)
        this.loadUrl(url)
}

@BindingAdapter("onPageLoad")
fun WebView.setOnPageLoad(onPageLoad: () -> Unit) {
    webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            onPageLoad()
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleUrl(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            return handleUrl(view, request.url.toString())
        }

        // Mobile web URLs stay in the web view, anything else opens externally
        private fun handleUrl(view: WebView, url: String): Boolean {
            return if (isMobileWebUrl(url)) {
                false
            } else {
                try {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    // No installed app handles the link, so it is not opened.
                }
                // Returning true cancels the load in the web view, even when no activity took the
                // link.
                true
            }
        }

        private fun isMobileWebUrl(url: String): Boolean {
            val base = Uri.parse(environment.mobileWebUrl)
            val target = Uri.parse(url)
            return base.host != null &&
                target.scheme.equals(base.scheme, ignoreCase = true) &&
                target.host.equals(base.host, ignoreCase = true) &&
                target.port == base.port &&
                (target.path ?: "").startsWith(base.path ?: "")
        }
    }
}
