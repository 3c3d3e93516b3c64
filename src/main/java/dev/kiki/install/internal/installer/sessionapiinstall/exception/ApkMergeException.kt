package dev.kiki.install.internal.installer.sessionapiinstall.exception

/**
 * An exception when trying to merge the APKs of an APP_BUNDLE app has failed
 *
 * @param message A detailed message for debugging reasons
 */
internal class ApkMergeException(message: String) : RuntimeException(message)
