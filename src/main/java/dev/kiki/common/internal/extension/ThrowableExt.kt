package dev.kiki.common.internal.extension

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.HttpException

/**
 * A failed call to the update server. [code] is the HTTP status when the server answered with an
 * error, null when no answer came.
 */
internal class NetworkException(
    message: String,
    val code: Int?,
    cause: Throwable,
) : IOException(message, cause)

/**
 * Turns what a server call threw into a [NetworkException]; a cancellation stays as it is.
 */
internal fun Throwable.asNetworkException(): Throwable = when (this) {
    is NetworkException, is CancellationException -> this
    is HttpException -> NetworkException("The server answered HTTP ${code()} ${message()}", code(), this)
    else -> NetworkException("The server call failed: ${message ?: javaClass.simpleName}", null, this)
}
