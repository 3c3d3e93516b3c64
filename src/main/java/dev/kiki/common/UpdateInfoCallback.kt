package dev.kiki.common

/**
 * Receives the result of an update info request. Set the handlers inside the callback block;
 * a handler that is not set ignores its result.
 */
class UpdateInfoCallback {

    internal var getInfoSucceed: (UpdateInfo) -> Unit = {}
        private set

    internal var getInfoFailed: (Throwable) -> Unit = {}
        private set

    fun onSuccess(handler: (UpdateInfo) -> Unit) {
        getInfoSucceed = handler
    }

    fun onFailed(handler: (Throwable) -> Unit) {
        getInfoFailed = handler
    }
}
