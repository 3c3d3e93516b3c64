/*
 * Moves downloaded OBB temp files into their external location and reports combined copy progress
 * to registered callbacks. moveObbTempFilesToExternalStorage keeps only entries not yet present
 * externally, then moves them one at a time through moveEntityToExternal and moveFile, turning
 * each move's flow into a percentage of all OBBs together. The observer set is the shared state,
 * so callbacks must be added before a move to receive its progress. hasObbFilesToMove reports
 * whether any missing OBB already has a temp file, without moving anything.
 */
package dev.kiki.install.internal.installer.obb

import android.content.Context
import dev.kiki.common.internal.extension.throttleFirst
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.install.internal.download.model.RADIX_BIG_INTEGER
import dev.kiki.install.internal.extensions.moveToFlow
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.model.AdditionalDownloadInfo
import dev.kiki.install.internal.storage.AppObbDownloadableEntity
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import dev.kiki.install.internal.storage.DownloadableEntity
import dev.kiki.install.internal.storage.behaviour.base.TempFileType
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class ObbFileDataSource(
    private val context: Context,
    private val globalDispatchers: GlobalDispatchers,
    private val downloadFileSystemHelper: DownloadFileSystemHelper
) {

    /**
     * Callbacks are held in a hash set, so adding the same one twice still notifies it once.
     */
    private val observers = hashSetOf<ObbFileOperationCallback>()

    /**
     * Null means at least one size is unknown (zero or negative), so moveFile falls back to the
     * length of the file being moved for percentages.
     */
    private fun calculateTotalSize(obbFiles: List<AdditionalDownloadInfo>): Long? {
        // Sizes 100 and 300 give 400, while sizes 100 and 0 give null.
        return if (obbFiles.all { it.size > 0 }) {
            obbFiles.sumOf { it.size }
        } else {
            null
        }
    }

    private fun createPendingEntities(obbFiles: List<AdditionalDownloadInfo>?): List<AppObbDownloadableEntity>? {
        // A null or empty list yields null, which the mover treats as nothing to do.
        if (obbFiles.isNullOrEmpty()) {
            return null
        }

        // Each hash is parsed in RADIX_BIG_INTEGER, and text that isn't a number in that radix
        // throws. Entries whose external file already exists are dropped, so the result can be
        // empty.
        return obbFiles.map {
            AppObbDownloadableEntity().apply {
                pathSuffix = it.name
                setDownloaderInfo(
                    cdnUrls = it.cdnUrls,
                    hash = BigInteger(it.hash, RADIX_BIG_INTEGER)
                )
            }
        }
            .filterNot(downloadFileSystemHelper::isExternalFileExists)
    }

    private fun notifyCopyProgress(value: Int) {
        observers.forEach { it.onCopyFileProgressChanged(value) }
    }

    suspend fun hasObbFilesToMove(appDownloaderModel: AppDownloaderModel): Boolean {
        // The flag short-circuits before any disk access on the IO dispatcher.
        return if (appDownloaderModel.hasAdditionalFile.not()) {
            false
        }
        else withContext(globalDispatchers.IO) {
            // This is true when some entry missing from external storage has a download temp file,
            // and false when the list is null.
            appDownloaderModel.appAdditionalFiles
                ?.asSequence()
                ?.map(AdditionalInfoToBehaviourMapper)
                ?.filterNot(downloadFileSystemHelper::isExternalFileExists)
                ?.any(downloadFileSystemHelper::isDownloadTempFileExists) ?: false
            }
    }

    suspend fun moveObbTempFilesToExternalStorage(obbFiles: List<AdditionalDownloadInfo>): Boolean {
        // False as soon as one file fails to move; true when every file is in place.
        return withContext(globalDispatchers.IO) {
            // This also returns true when every file is already external, since the loop then runs
            // zero times.
            val pendingEntities = createPendingEntities(obbFiles) ?: return@withContext true
            // The total covers every entry in obbFiles, including ones already external and
            // filtered out above.
            val totalSize = calculateTotalSize(obbFiles)

            var accumulatedCopiedSize = 0L
            pendingEntities.forEach {
                // This is looked up before the move and removed only after this entity moves
                // successfully.
                val existedExpansionFile = downloadFileSystemHelper.getExistedExpansionPackFile(it.isMainExpansionPack)
                val (isSuccess, copiedSize) = moveEntityToExternal(
                    entity = it,
                    totalSize = totalSize,
                    accumulatedSize = accumulatedCopiedSize
                )

                if (isSuccess) {
                    // Carrying bytes forward lets the next file's percentage start where this one
                    // ended. With a total of 400 and a first file of 100, the next file starts at
                    // 25.
                    accumulatedCopiedSize += (copiedSize ?: 0L)

                    existedExpansionFile?.let(downloadFileSystemHelper::removeFile)
                }

                // The loop stops at the first failure, and files moved before it stay in place.
                if (isSuccess.not()) {
                    return@withContext false
                }
            }
            true
        }
    }

    private suspend fun moveEntityToExternal(entity: DownloadableEntity, totalSize: Long?, accumulatedSize: Long): Pair<Boolean, Long?> {
        // The internal temp file is preferred, and the external temp file is the fallback.
        var tempFile = downloadFileSystemHelper.getTempFileForDownload(entity.storageBehaviour, TempFileType.INTERNAL_TEMP)
        if (tempFile.exists().not()) {
            tempFile = downloadFileSystemHelper.getTempFileForDownload(entity.storageBehaviour, TempFileType.EXTERNAL_TEMP)
        }
        if (tempFile.exists().not()) {
            return false to null
        }

        val dest = entity.getExternalFile(context) ?: return false to null

        return moveFile(tempFile, dest, totalSize, accumulatedSize)
    }

    private suspend fun moveFile(src: File, dest: File, totalOBBsSize: Long?, accumulatedSize: Long): Pair<Boolean, Long?> {
        // A total of null or zero falls back to this file's own length, so percentages then cover
        // only this file.
        val total = if (totalOBBsSize != null && totalOBBsSize > 0) {
            totalOBBsSize
        }
        else {
            src.length()
        }

        // Any exception from the move flow becomes a failed result. Progress is throttled to at
        // most one value per 500 ms and repeats are dropped. For example, accumulated 100, a flow
        // value of 50 and a total of 400 give (150 / 400 * 100) = 37.
        return runCatching {
            src.moveToFlow(dest)
                .throttleFirst(PROGRESS_THROTTLE_MILLISECOND)
                .map {
                    ((accumulatedSize.toFloat() + it) / total * PERCENT_COFFICIENT).toInt()
                }
                .distinctUntilChanged()
                .collect {
                    notifyCopyProgress(it)
                }
        }
            .let { result ->
                result.isSuccess to dest.length()
            }
    }

    fun addObserver(observer: ObbFileOperationCallback) {
        observers.add(observer)
    }

    fun removeObserver(observer: ObbFileOperationCallback) {
        observers.remove(observer)
    }

    companion object {
        /**
         * Progress emitted within this many milliseconds of the last forwarded value is skipped.
         */
        const val PROGRESS_THROTTLE_MILLISECOND = 500L
        const val PERCENT_COFFICIENT = 100
    }
}
