/*
 * Makes a Button open WebActivity with the bound url as the "url" extra, optionally finishing the
 * hosting activity. A click does nothing when the button's context is not itself an Activity, such
 * as a wrapped context.
 */
@file:JvmName("WebButtonKt")

package com.dalverix.typerks.views

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button

import androidx.databinding.BindingAdapter

import com.dalverix.typerks.activities.WebActivity

@BindingAdapter("url", "closeCurrent")
fun Button.setUrl(url: String, closeCurrent: Boolean) {
    this.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
            val activity = context as? Activity
            activity?.let { _activity ->
                val intent = Intent(_activity, WebActivity::class.java)
                intent.putExtra("url", url)
                context.startActivity(intent)
                if (closeCurrent) {
                    _activity.finish()
                }
            }
        }
    })
}
