package dev.kiki.install.internal.installer.sessionapiinstall.exception

/**
 * An exception when the SAI cannot be used
 *
 * @param message A detailed message for debugging reasons
 */
internal class DisabledSaiUsageException(message: String) : RuntimeException(message)
