/*
 * Converts an app download model into an ObbInstallationStatus. It hands the model's
 * additional-file list to the data source's move call and maps the Boolean result. Only
 * STATUS_SUCCESS or STATUS_FAILURE is returned here, never STATUS_FAILURE_NO_PERMISSION.
 */
package dev.kiki.install.internal.installer.obb

import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.model.AdditionalDownloadInfo

internal class ObbRepository(
    private val dataSource: ObbFileDataSource
) {

    suspend fun createObbInstallation(
        appDownloaderModel: AppDownloaderModel
    ): ObbInstallationStatus {
        // A null or empty file list fails at once, without calling the data source.
        val appAdditionalFiles = appDownloaderModel.appAdditionalFiles ?: return ObbInstallationStatus.STATUS_FAILURE

        if (appAdditionalFiles.isEmpty()) return ObbInstallationStatus.STATUS_FAILURE

        val moveObbTempFilesResult = moveObbTempFiles(appAdditionalFiles)

        return if (moveObbTempFilesResult) {
            ObbInstallationStatus.STATUS_SUCCESS
        } else {
            ObbInstallationStatus.STATUS_FAILURE
        }
    }

    private suspend fun moveObbTempFiles(
        appAdditionalFileDownloadInfoList: List<AdditionalDownloadInfo>
    ) = dataSource.moveObbTempFilesToExternalStorage(appAdditionalFileDownloadInfoList)
}
