package com.valtanex.app

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * Type of the device list's fastScrollerView field, which nothing assigns or reads yet.
 */
class FastScrollerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs)
