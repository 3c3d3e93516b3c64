package dev.kiki.common.internal.extension

import android.content.res.ColorStateList
import android.view.View
import android.widget.ProgressBar

internal fun View.gone() {
    visibility = View.GONE
}

internal fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * Tints the indeterminate animation of this bar with [color].
 */
internal fun ProgressBar.setIndeterminateTint(color: Int) {
    indeterminateTintList = ColorStateList.valueOf(color)
}
