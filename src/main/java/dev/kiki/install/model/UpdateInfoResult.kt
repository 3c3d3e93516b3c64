/*
 * Models an outcome as Success holding UpdateInfo or Failure holding a Throwable; fold invokes
 * just the matching callback.
 */
package dev.kiki.install.model

import dev.kiki.common.UpdateInfo
import dev.kiki.install.model.UpdateInfoResult.Failure
import dev.kiki.install.model.UpdateInfoResult.Success

sealed class UpdateInfoResult {
    data class Success(val updateInfo: UpdateInfo) : UpdateInfoResult()
    data class Failure(val throwable: Throwable) : UpdateInfoResult()
}

inline fun UpdateInfoResult.fold(
    crossinline ifSuccess: (UpdateInfo) -> Unit,
    crossinline ifFailure: (Throwable) -> Unit
) {
    // Sealed subclasses make this when exhaustive without an else branch.
    when (this) {
        is Success -> ifSuccess(updateInfo)
        is Failure -> ifFailure(throwable)
    }
}
