/*
 * Holds a persisted flag for whether the SAI installer may be used, which defaults to true. Reads
 * and writes are delegated to a DataSourceValueHolder bound to the shared settings source.
 */
package dev.kiki.install.internal.installer.sessionapiinstall

import dev.kiki.common.internal.datasource.DataSourceValueHolder
import dev.kiki.common.internal.datasource.SettingsSharedDataSource

internal class SaiInstallLocalDataSource(sharedDataSource: SettingsSharedDataSource) {
    private val valueHolder = DataSourceValueHolder(
        sharedDataSource = sharedDataSource,
        key = KEY_SAI_AVAILABLE,
        defaultValue = true
    )

    var isSaiInstallerAvailable: Boolean by valueHolder

    fun setSaiDisable() {
        isSaiInstallerAvailable = false
    }

    private companion object {
        @Deprecated("Replaced with KiKiInstall.Impl.Setting.KEY_SAI_AVAILABLE")
        const val KEY_SAI_AVAILABLE = "sai_available"
    }
}
