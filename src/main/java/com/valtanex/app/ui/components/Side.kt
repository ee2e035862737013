/*
 * Lists four sides in the order left, top, right, bottom.
 */
package com.valtanex.app.ui.components

enum class Side { LEFT, TOP, RIGHT, BOTTOM }
