/*
 * Shows a toast whose view is the custom_toast layout with the message in toast_text. Both
 * durations go through one private show, which re-posts itself to the main looper when it is
 * called from another thread.
 */
package com.valtanex.app.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import com.valtanex.app.R

/**
 * The app's toast: the message on the custom_toast layout.
 */
object CustomToast {

    fun showShort(context: Context, message: CharSequence?) {
        show(context, message, Toast.LENGTH_SHORT)
    }

    fun showLong(context: Context, message: CharSequence?) {
        show(context, message, Toast.LENGTH_LONG)
    }

    private fun show(context: Context, message: CharSequence?, duration: Int) {
        // When called from another thread, the call returns at once and the toast is built later
        // on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { show(context, message, duration) }
            return
        }
        val appContext = context.applicationContext ?: context
        val view = LayoutInflater.from(appContext).inflate(R.layout.custom_toast, null)
        // A null message shows an empty toast rather than failing.
        view.findViewById<TextView>(R.id.toast_text).text = message ?: ""
        val toast = Toast(appContext)
        toast.duration = duration
        @Suppress("DEPRECATION")
        toast.view = view
        toast.show()
    }
}
