/*
 * canRetry counts a failure first, so only its first three calls return true.
 */
package dev.kiki.install.internal.download.model

class DownloadRetryPolicy {
    var failedCount: Int = 0
        private set

    fun canRetry() = (++failedCount) < MAX_RETRY_COUNT

    private companion object {
        const val MAX_RETRY_COUNT = 4
    }
}
