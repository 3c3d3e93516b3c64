package dev.kiki.install.internal.installer.sessionapiinstall.exception

/**
 * An exception when the corresponding progress order number for an [SaiInstallationState] is unknown
 *
 * @param message A detailed message for debugging reasons
 */
internal class ProgressNotFoundException(message: String) : RuntimeException(message)
