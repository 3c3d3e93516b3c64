package dev.kiki.install.internal.installer.sessionapiinstall.exception

/**
 * An exception when the corresponding [SaiInstallationModel] cannot be found
 *
 * @param message A detailed message for debugging reasons
 */
internal class InstallModelNotFoundException(message: String) : RuntimeException(message)
