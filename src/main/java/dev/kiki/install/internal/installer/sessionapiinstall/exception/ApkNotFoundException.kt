package dev.kiki.install.internal.installer.sessionapiinstall.exception

/**
 * An exception when no valid APKs were found
 *
 * @param message A detailed message for debugging reasons
 */
internal class ApkNotFoundException(message: String) : RuntimeException(message)
