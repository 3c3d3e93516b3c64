package dev.kiki.install.internal.extensions

import dev.kiki.common.internal.annotaion.KikiInternalApi
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.extension.asNetworkException
import kotlin.coroutines.cancellation.CancellationException

// Wraps any thrown error into a network failure instead of propagating it
@KikiInternalApi
internal suspend fun <T : Any> safeApiCall(call: suspend () -> T): Either<T> {
    return try {
        Either.Success(call())
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // Any other Throwable from call(), Errors included, becomes a Failure through
        // asNetworkException; a cancellation still stops the caller.
        Either.Failure(t.asNetworkException())
    }
}
