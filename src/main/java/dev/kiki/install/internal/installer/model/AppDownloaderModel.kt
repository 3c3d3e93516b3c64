/*
 * Describes one download for the installer: hash, size, bundle splits, extra files and the install
 * type, which defaults to LEGACY.
 */
package dev.kiki.install.internal.installer.model

import dev.kiki.install.internal.model.AdditionalDownloadInfo
import java.io.Serializable
import java.math.BigInteger

data class AppDownloaderModel(
    val hash: BigInteger,
    val size: Long,
    var installType: InstallType? = InstallType.LEGACY,
    val isAppBundle: Boolean = false,
    val appSplits: List<AdditionalDownloadInfo>? = null,
    val appAdditionalFiles: List<AdditionalDownloadInfo>? = null,
    val hasAdditionalFile: Boolean = false,
    val installationSize: Long? = null
) : Serializable {

    /**
     * Method will return the list of names of app splits or null
     */
    fun getSplitNames(): List<String>? {
        return if (isAppBundle) {
            // requireNoNulls throws if any split name is null, and runCatching turns that into a
            // null result rather than a partial list.
            runCatching {
                appSplits?.map { it.name }?.requireNoNulls()
            }.getOrNull()
        } else {
            null
        }


    }

    fun shouldUseSaiInstaller() = installType == InstallType.SESSION_API
}
