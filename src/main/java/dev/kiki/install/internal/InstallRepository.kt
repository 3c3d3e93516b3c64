/*
 * Runs one update download from fetched info to a finished file on external storage and publishes
 * its state. startUpdate gets DownloadInfo, either passed in or fetched with the app token. It
 * then finishes at once when complete files already exist, or hands a DownloadComponent to the
 * Downloader. The Downloader reports back through the listener set in init, which tracks
 * isDownloadRunning and emits progress. On completion the listener either moves the file or first
 * applies a diff patch to the installed apk. Every status goes through broadcastDownloadState.
 */
package dev.kiki.install.internal

import android.content.Context
import dev.kiki.common.internal.data.entity.getOrNull
import dev.kiki.common.internal.data.entity.isSuccessful
import dev.kiki.common.internal.datasource.AppInfoDataSource
import dev.kiki.common.internal.extension.orTrue
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.common.internal.update.datasource.ApplicationStatusLocalDataSource
import dev.kiki.install.internal.download.Downloader
import dev.kiki.install.internal.download.diff.patchDownloadedFile
import dev.kiki.install.internal.download.listener.DownloadListener
import dev.kiki.install.internal.download.model.Canceled
import dev.kiki.install.internal.download.model.Checking
import dev.kiki.install.internal.download.model.Completed
import dev.kiki.install.internal.download.model.DownloadComponent
import dev.kiki.install.internal.download.model.DownloadStatus
import dev.kiki.install.internal.download.model.DownloadablePart
import dev.kiki.install.internal.download.model.Downloading
import dev.kiki.install.internal.download.model.Failed
import dev.kiki.install.internal.download.model.FailedStorage
import dev.kiki.install.internal.download.model.Preparing
import dev.kiki.install.internal.download.model.RADIX_BIG_INTEGER
import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.model.DownloadInfo
import dev.kiki.install.internal.request.DownloadRemoteDataSource
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.base.TempFileType
import dev.kiki.install.internal.storage.fecade.StorageManager
import java.math.BigInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Parses the hash text in radix RADIX_BIG_INTEGER; a malformed string throws
 * NumberFormatException, which escapes handleDownloadInfo before any download starts.
 */
internal fun DownloadInfo.toAppDownloaderModel() = AppDownloaderModel(
    hash = BigInteger(hash, RADIX_BIG_INTEGER),
    size = size,
    installType = installType,
    isAppBundle = isAppBundle,
    appSplits = appSplits,
    appAdditionalFiles = additionalFiles,
    hasAdditionalFile = hasAdditionalFile,
    installationSize = installationSize,
)

internal class InstallRepository(
    private val context: Context,
    private val remoteDataSource: DownloadRemoteDataSource,
    private val fileSystemHelper: DownloadFileSystemHelper,
    private val updateStateUseCase: UpdateStateUseCase,
    private val applicationStatusLocalDataSource: ApplicationStatusLocalDataSource,
    private val storageManager: StorageManager,
    private val downloader: Downloader,
    private val appInfoDataSource: AppInfoDataSource,
) {
    // Has no replay or buffer, so progress emitted while nobody collects is dropped, and emit
    // suspends until the present collectors take the value; the status flow below behaves the same
    // way.
    private val mutableProgressFlow = MutableSharedFlow<DownloadProgressInfo>()
    internal val progressFlow: Flow<DownloadProgressInfo> = mutableProgressFlow
    private val mutableDownloadStatusFlow = MutableSharedFlow<DownloadStatus>()
    internal val downloadState: Flow<DownloadStatus> = mutableDownloadStatusFlow
    // Set on every handleDownloadInfo call before any download starts, and stays null until the
    // first one.
    internal var downloadInfo: AppDownloaderModel? = null
        private set
    // Reflects only what the downloader listener reports: true after onDownloadStart, false after
    // completion, pause or failure.
    internal var isDownloadRunning = false
        private set

    private fun getDownloadListener() = object : DownloadListener {
        override suspend fun onDownloadCompleted(downloadComponent: DownloadComponent) {
            // Checking is broadcast before any file move or patch, so observers see it while
            // processDownloadComponent runs.
            isDownloadRunning = false
            broadcastDownloadState(Checking)
            processDownloadComponent(downloadComponent)
        }

        override suspend fun onDownloadStart() {
            isDownloadRunning = true
            broadcastDownloadState(Downloading)
        }

        override suspend fun onDownloadPaused() {
            isDownloadRunning = false
            broadcastDownloadState(Canceled)
        }

        override suspend fun onDownloadFailed(downloadComponent: DownloadComponent) {
            isDownloadRunning = false
            // Storage failures get their own status, separate from other download errors.
            val currentState =
                if (downloadComponent.isFailedForStorage) FailedStorage else Failed
            broadcastDownloadState(currentState)
        }

        override suspend fun onProgressChanged(downloadComponent: DownloadComponent) {
            mutableProgressFlow.emit(
                DownloadProgressInfo(
                    downloadComponent.totalDownloadSize,
                    downloadComponent.downloadProgress,
                    downloadComponent.downloadedSize,
                ),
            )
        }
    }

    init {
        downloader.setDownloadListener(getDownloadListener())
    }

    // Clears the base apk, split and obb storage areas, passing the same true flag for each.
    private fun removeAllStorageFiles() {
        storageManager.removeFile(AppStorageBehaviour(), true)
        storageManager.removeFile(AppSplitStorageBehaviour(), true)
        storageManager.removeFile(AppObbStorageBehaviour(), true)
    }

    internal suspend fun startUpdate() {
        // Passes null explicitly so the call resolves to the overload below, which then fetches
        // the download info from the server.
        startUpdate(null)
    }

    internal suspend fun startUpdate(
        downloadInfoResponse: DownloadInfo? = null,
    ) {
        // Preparing is broadcast first, even when the fetch that follows fails and is reported as
        // Failed.
        broadcastDownloadState(Preparing)
        if (downloadInfoResponse != null) {
            handleDownloadInfo(downloadInfoResponse)
        } else {
            val appToken = appInfoDataSource.getAppToken()
            val response = remoteDataSource.getDownloadInfo(appToken)
            if (response.isSuccessful()) {
                // A successful response with no body throws IllegalArgumentException here instead
                // of broadcasting Failed.
                handleDownloadInfo(requireNotNull(response.getOrNull()))
            } else {
                broadcastDownloadState(Failed)
            }
        }
    }

    private suspend fun handleDownloadInfo(downloadInfo: DownloadInfo) {
        // Stored before any download starts, so it can be read while the download runs.
        this.downloadInfo = downloadInfo.toAppDownloaderModel()
        val downloadComponent = DownloadComponent.fromDownloadInfo(context, downloadInfo)
        // If finished files for this info already exist, no download is made; the files go
        // straight to external storage and Completed is broadcast.
        if (fileSystemHelper.isAppCompletedFilesAvailable(downloadInfo)) {
            finishDownload(downloadComponent)
        } else {
            startDownload(downloadComponent)
        }
    }

    internal suspend fun broadcastDownloadState(
        newStatus: DownloadStatus,
    ) {
        // The use case hears the status before flow collectors do; both get the same value.
        updateStateUseCase.downloadStatusChanged(newStatus)
        mutableDownloadStatusFlow.emit(newStatus)
    }

    internal suspend fun stopUpdate() {
        broadcastDownloadState(Canceled)
        downloader.stopDownload()
    }

    private suspend fun startDownload(
        downloadComponent: DownloadComponent,
    ) {
        downloader.startDownloadComponent(downloadComponent)
    }

    private suspend fun processDownloadComponent(
        downloadComponent: DownloadComponent,
    ) {
        // The diff-suitable part decides the path: a null part, or one flagged
        // isDownloadAPKNormally, means the full file was downloaded and is moved as is; otherwise
        // the download is a patch to apply.
        val partToProcess = downloadComponent.diffSuitablePart
        if (partToProcess?.isDownloadAPKNormally.orTrue()) {
            finishDownload(downloadComponent)
        } else {
            applyDiffPatch(requireNotNull(partToProcess), downloadComponent)
        }
    }

    private suspend fun finishDownload(
        downloadComponent: DownloadComponent,
    ) {
        fileSystemHelper.moveTempFileToExternalStorage(downloadComponent)
        broadcastDownloadState(Completed)
    }

    private suspend fun applyDiffPatch(
        diffPart: DownloadablePart,
        downloadComponent: DownloadComponent,
    ) {
        val diffFile = diffPart.storageBehaviour
            .getTempDownloadFile(context, TempFileType.INTERNAL_PATCH_TEMP)
        val apkOutputFile = diffPart.storageBehaviour
            .getTempDownloadFile(context, TempFileType.INTERNAL_TEMP)
        val result = patchDownloadedFile(
            context,
            diffFile,
            apkOutputFile,
            diffPart.completedDownloadHash,
        )
        // Any result whose isSuccessful is false lands here; errorWhilePatchingDiff is called on
        // the same component before startDownload reuses it, and control returns without
        // broadcasting Completed.
        if (!result.isSuccessful) {
            // Patching failed: drop the diff and download the full package instead
            diffFile.delete()
            downloadComponent.errorWhilePatchingDiff()
            startDownload(downloadComponent)
            return
        }
        // On success the rebuilt apk sits in the part's temp file and is moved with the same call
        // finishDownload uses.
        fileSystemHelper.moveTempFileToExternalStorage(downloadComponent)
        broadcastDownloadState(Completed)
    }

    internal suspend fun onCancelInstallHappened() {
        updateStateUseCase.onInstallCanceled()
    }

    // Clears stored download files once the installed version differs from the saved one
    internal fun checkOldFileNeedToBeDeleted(): Boolean {
        // Example: installed version 12 and stored version 11 remove all stored files, save 12 and
        // return true; a later call with both at 12 returns false and keeps the files.
        val installedVersionCode = PackageManager.getInstalledVersionCode(context)
        val storedVersionCode = applicationStatusLocalDataSource.getVersion()
        if (installedVersionCode == storedVersionCode) {
            return false
        }
        removeAllStorageFiles()
        applicationStatusLocalDataSource.setVersion(installedVersionCode)
        return true
    }
}
