/*
 * Enumerates the download and install states, with helpers that classify failed and up-to-date
 * values.
 */
package dev.kiki.install.internal.ui.widget.action

internal enum class EntityState {
    NONE,
    DISMISS_IMMEDIATE_UPDATE,
    PREPARING,
    DOWNLOADING,
    DOWNLOAD_FAILED,
    CHECKING,
    DOWNLOAD_COMPLETED,
    FAILED_STORAGE,
    INSTALLING,
    CANCELED,
    INSTALL_FAILED,
    INSTALLED,
    UP_TO_DATE;

    /**
     * Only these three values count as failed, so CANCELED and DISMISS_IMMEDIATE_UPDATE return
     * false.
     */
    fun isFailed(): Boolean {
        return this == DOWNLOAD_FAILED || this == FAILED_STORAGE || this == INSTALL_FAILED
    }

    fun isUpToDate(): Boolean {
        return this == UP_TO_DATE
    }
}
