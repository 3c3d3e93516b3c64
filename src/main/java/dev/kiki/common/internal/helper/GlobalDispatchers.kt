package dev.kiki.common.internal.helper

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatchers the SDK runs its work on; tests may pass their own.
 */
@Suppress("PropertyName")
internal class GlobalDispatchers(
    val IO: CoroutineDispatcher = Dispatchers.IO,
    val main: CoroutineDispatcher = Dispatchers.Main,
)
