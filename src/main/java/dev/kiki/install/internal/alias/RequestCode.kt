package dev.kiki.install.internal.alias

/**
 * Request codes of the activities the library starts for a result.
 */
internal object RequestCode {
    /** The system's confirmation of a session install, forwarded by the sheet. */
    const val SAI_INSTALL_USER_CONFIRM = 1400

    /** The system package installer started by LegacyInstallActivity. */
    const val LEGACY_INSTALL = 1401
}
