package dev.kiki.common.internal.extension

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Passes a value on, then drops the values that come within [periodMillis] after it.
 */
internal fun <T> Flow<T>.throttleFirst(periodMillis: Long): Flow<T> = flow {
    var lastEmissionNanos: Long? = null
    collect { value ->
        val now = System.nanoTime()
        val last = lastEmissionNanos
        if (last == null || now - last >= periodMillis * NANOS_PER_MILLI) {
            lastEmissionNanos = now
            emit(value)
        }
    }
}

private const val NANOS_PER_MILLI = 1_000_000L
