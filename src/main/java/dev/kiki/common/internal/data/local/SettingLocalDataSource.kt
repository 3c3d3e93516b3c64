package dev.kiki.common.internal.data.local

import dev.kiki.common.internal.datasource.SettingsSharedDataSource
import java.util.UUID

/**
 * Settings of this installation of the SDK.
 */
internal class SettingLocalDataSource(
    private val settingsSharedDataSource: SettingsSharedDataSource,
) {
    /**
     * A random id made on first call and kept in the settings, so it stays the same for the
     * life of the installation.
     */
    @Synchronized
    fun getClientId(): String {
        val stored = settingsSharedDataSource.get(KEY_CLIENT_ID, "")
        if (stored.isNotEmpty()) return stored
        val clientId = UUID.randomUUID().toString()
        settingsSharedDataSource.put(KEY_CLIENT_ID, clientId)
        return clientId
    }

    private companion object {
        const val KEY_CLIENT_ID = "client_id"
    }
}
