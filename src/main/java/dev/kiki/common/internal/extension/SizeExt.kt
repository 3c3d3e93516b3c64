package dev.kiki.common.internal.extension

import android.content.Context
import android.text.format.Formatter

/**
 * A byte count as short readable text, such as "12 MB".
 */
internal fun Long.humanizeSize(context: Context): String =
    Formatter.formatShortFileSize(context, this)
