package dev.kiki.install.internal.extensions

import dev.kiki.common.internal.annotaion.KikiInternalApi
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.extension.asNetworkException

// Wraps any thrown error into a network failure instead of propagating it
@KikiInternalApi
internal suspend fun <T : Any> safeApiCall(call: suspend () -> T): Either<T> {
    return try {
        Either.Success(call())
    } catch (t: Throwable) {
        // Any Throwable from call(), Errors included, becomes a Failure through
        // asNetworkException.
        Either.Failure(t.asNetworkException())
    }
}
