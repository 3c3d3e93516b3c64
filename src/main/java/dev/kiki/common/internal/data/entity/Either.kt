package dev.kiki.common.internal.data.entity

/**
 * The outcome of a request: its value, or the error that stopped it.
 */
internal sealed class Either<out T> {
    data class Success<out T>(val value: T) : Either<T>()
    data class Failure(val error: Throwable) : Either<Nothing>()
}

internal fun Either<*>.isSuccessful(): Boolean = this is Either.Success

/**
 * The value of a Success, null for a Failure.
 */
internal fun <T> Either<T>.getOrNull(): T? = (this as? Either.Success<T>)?.value
