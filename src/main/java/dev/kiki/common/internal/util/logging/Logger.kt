package dev.kiki.common.internal.util.logging

import android.util.Log

/**
 * The SDK's log, written through android.util.Log under one tag.
 */
internal object Logger {
    private const val TAG = "Kiki"

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(throwable: Throwable) {
        Log.e(TAG, throwable.message.orEmpty(), throwable)
    }
}
