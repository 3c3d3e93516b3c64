package dev.kiki.common.internal.helper

import android.os.Build

/**
 * True when the device runs API [level] or higher.
 */
internal fun isApiLevelAndUp(level: Int): Boolean = Build.VERSION.SDK_INT >= level
