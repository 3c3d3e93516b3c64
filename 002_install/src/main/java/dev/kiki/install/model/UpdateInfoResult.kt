package dev.kiki.install.model

import dev.kiki.common.UpdateInfo

sealed class UpdateInfoResult {
    internal data class Success(val updateInfo: UpdateInfo) : UpdateInfoResult()
    internal data class Failure(val throwable: Throwable) : UpdateInfoResult()
}

/**
 * Success and Failure are internal, so code outside this module can read a result only through
 * fold. Exactly one callback runs.
 */
fun UpdateInfoResult.fold(ifSuccess: (UpdateInfo) -> Unit, ifFailure: (throwable: Throwable) -> Unit) {
    when (this) {
        is UpdateInfoResult.Success -> ifSuccess(this.updateInfo)
        is UpdateInfoResult.Failure -> ifFailure(this.throwable)
    }
}
