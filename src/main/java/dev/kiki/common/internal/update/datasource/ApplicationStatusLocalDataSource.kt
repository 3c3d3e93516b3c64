package dev.kiki.common.internal.update.datasource

import dev.kiki.common.internal.datasource.SettingsSharedDataSource

/**
 * Remembers the host app's version code as the SDK last saw it, to tell when the app changed.
 */
internal class ApplicationStatusLocalDataSource(
    private val settingsSharedDataSource: SettingsSharedDataSource,
) {
    /**
     * The version code last stored, or -1 when none was stored yet.
     */
    fun getVersion(): Long = settingsSharedDataSource.get(KEY_VERSION, NO_VERSION)

    fun setVersion(version: Long) {
        settingsSharedDataSource.put(KEY_VERSION, version)
    }

    private companion object {
        const val KEY_VERSION = "application_version_code"
        const val NO_VERSION = -1L
    }
}
