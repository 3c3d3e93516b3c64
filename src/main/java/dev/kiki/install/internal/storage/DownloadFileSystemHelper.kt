/*
 * Checks whether an app's downloaded files are complete on disk, and moves or removes them. Each
 * kind of file is resolved through its own storage behaviour using the stored context:
 * AppStorageBehaviour for a single APK, AppSplitStorageBehaviour for bundle splits plus a "-Base"
 * file, and AppObbStorageBehaviour for additional files. A file counts as complete only if it
 * exists and matches a hash from DownloadInfo, which is parsed as a BigInteger in
 * RADIX_BIG_INTEGER. Moving and deleting files is delegated to StorageManager. The main entry
 * point, isAppCompletedFilesAvailable, switches to globalDispatchers.IO.
 */
package dev.kiki.install.internal.storage

import android.content.Context
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.install.internal.download.model.DownloadComponent
import dev.kiki.install.internal.download.model.RADIX_BIG_INTEGER
import dev.kiki.install.internal.extensions.createParentFileIfNeeded
import dev.kiki.install.internal.extensions.hashIsSameWith
import dev.kiki.install.internal.model.DownloadInfo
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.StorageBehaviour
import dev.kiki.install.internal.storage.behaviour.base.TempFileType
import dev.kiki.install.internal.storage.fecade.StorageManager
import kotlinx.coroutines.withContext
import java.io.File
import java.math.BigInteger

internal class DownloadFileSystemHelper(
    private val context: Context,
    private val storageManager: StorageManager,
    private val globalDispatchers: GlobalDispatchers,
) {

    /**
     * Single-APK check: the file must exist according to AppStorageBehaviour, resolve to a
     * non-null entity file, and match downloadInfo.hash. Any failed step gives false.
     */
    private fun isEntityDownloaded(downloadInfo: DownloadInfo): Boolean {
        val storageBehaviour = AppStorageBehaviour()
        if (!isStorageFileExists(storageBehaviour)) {
            return false
        }

        val entityFile = getEntityFile(storageBehaviour) ?: return false
        // BigInteger throws NumberFormatException if the hash string is not valid in this radix,
        // and nothing here catches it.
        return entityFile.hashIsSameWith(BigInteger(downloadInfo.hash, RADIX_BIG_INTEGER))
    }

    /**
     * Bundle check: the "-Base" file and every named split must be present, and each must match
     * its hash. Precondition: appSplits is non-null, which isAppCompletedFilesAvailable checks
     * before calling this.
     */
    private fun areSplitsDownloaded(downloadInfo: DownloadInfo): Boolean {
        // Get flat list of all split names
        val splitNameList = requireNotNull(downloadInfo.appSplits)
            .map { split ->
                split.name
            }

        // Check if all splits are exists in storage
        val splitFileList = getDownloadedSplits(splitNameList) ?: return false

        // Check if all splits hashes are same in storage
        val splitHashMap = hashMapOf("-Base" to BigInteger(downloadInfo.hash, RADIX_BIG_INTEGER))
        // toMap writes into splitHashMap itself, so afterwards that map holds the base hash plus
        // one entry per split name. The map it returns is not used.
        requireNotNull(downloadInfo.appSplits)
            .map { split ->
                split.name to BigInteger(split.hash, RADIX_BIG_INTEGER)

            }.toMap(splitHashMap)

        return areSplitFilesValid(
            splitFileList = splitFileList,
            splitHashMap = splitHashMap,
        )
    }

    private fun isStorageFileExists(storageBehaviour: StorageBehaviour): Boolean {
        return storageBehaviour.isFileExists(context)
    }

    private fun areSplitFilesValid(
        splitFileList: List<File>,
        splitHashMap: Map<String, BigInteger>,
    ): Boolean {
        // Each file is paired with a key its name contains, taking the first such key in map
        // iteration order. A file that matches no key fails the whole check.
        return splitFileList.all { file ->
            splitHashMap.keys.find { file.name.contains(it) }?.let { key ->
                file.exists() && file.hashIsSameWith(splitHashMap[key])
            } ?: false
        }
    }

    /**
     * Resolves the temp path for the given behaviour and type, and calls createParentFileIfNeeded
     * on it as a side effect. Every existence check in this class that goes through here makes
     * that call too.
     */
    fun getTempFileForDownload(storageBehaviour: StorageBehaviour, tempFileType: TempFileType): File {
        return storageBehaviour.getTempDownloadFile(context, tempFileType).also {
            it.createParentFileIfNeeded()
        }
    }

    /**
     * Plain APKs use the single-entity check and bundles use the split check. A bundle whose
     * appSplits is null counts as not available.
     */
    suspend fun isAppCompletedFilesAvailable(downloadInfo: DownloadInfo): Boolean = withContext(
        context = globalDispatchers.IO,
    ) {
        val isAppFilesAvailable = if (!downloadInfo.isAppBundle) {
            isEntityDownloaded(downloadInfo)
        } else if (downloadInfo.appSplits != null) {
            areSplitsDownloaded(downloadInfo)
        } else {
            false
        }

        // Additional files are checked only when hasAdditionalFile is set and the list is
        // non-empty. Otherwise the app-file result stands alone.
        if (!downloadInfo.hasAdditionalFile || downloadInfo.additionalFiles.isNullOrEmpty()) {
            isAppFilesAvailable
        } else {
            // Additional files are always checked, even when the app files are missing
            isAppFilesAvailable and areAdditionalFilesValid(downloadInfo)
        }
    }

    private suspend fun areAdditionalFilesValid(downloadInfo: DownloadInfo): Boolean {
        // The map is keyed by file name, so if two entries share a name, the later entry's hash
        // wins.
        val additionalFileHashMap = requireNotNull(downloadInfo.additionalFiles).map { file ->
            file.name to file.hash
        }.toMap(HashMap())
        return areAdditionalFileHashesValid(additionalFileHashMap)
    }

    /**
     * Additional file can be stored either as a temp download file or as
     * the main or patch expansion pack in external storage.
     */
    private suspend fun areAdditionalFileHashesValid(
        additionalFileHashMap: Map<String, String>,
    ): Boolean {
        if (additionalFileHashMap.isEmpty()) {
            return true
        }

        // For each name, a fresh AppObbDownloadableEntity gets that name as its pathSuffix. Its
        // behaviour then resolves the temp file, and isMainExpansionPack chooses between the main
        // and non-main external pack.
        return additionalFileHashMap.keys.all { fileName ->
            val obbEntity = AppObbDownloadableEntity()
                .also { it.pathSuffix = fileName }

            val storageFile = getTempFileForDownload(
                storageBehaviour = obbEntity.storageBehaviour,
                tempFileType = TempFileType.INTERNAL_TEMP,
            )

            // Check if file is temp download file
            if (storageFile.exists()) {
                storageFile.hashIsSameWith(additionalFileHashMap[fileName]?.let {
                    BigInteger(
                        it, RADIX_BIG_INTEGER
                    )
                })
            } else {
                // Check if file is stored in external storage
                val externalFile = getExistedExpansionPackFile(obbEntity.isMainExpansionPack)
                // The fallback checks whichever installed pack isMainExpansionPack selects, not a
                // file looked up by this name. For example, "main.obb" is compared with the
                // existing main pack.
                if (externalFile != null && externalFile.exists()) {
                    externalFile.hashIsSameWith(additionalFileHashMap[fileName]?.let {
                        BigInteger(
                            it, RADIX_BIG_INTEGER
                        )
                    })
                } else {
                    // Neither a temp file nor an external pack exists, so this name fails, and all
                    // stops at the first failure.
                    false
                }
            }
        }
    }

    fun getEntityFile(storageBehaviour: StorageBehaviour): File? {
        return storageBehaviour.getEntityFile(context)
    }

    /**
     * Looks only at the internal temp location, never the external temp one.
     */
    fun isDownloadTempFileExists(storageBehaviour: StorageBehaviour): Boolean {
        return getTempFileForDownload(
            storageBehaviour = storageBehaviour,
            tempFileType = TempFileType.INTERNAL_TEMP,
        ).exists()
    }

    /**
     * Move temp files to external storage
     */
    suspend fun moveTempFileToExternalStorage(
        downloadComponent: DownloadComponent,
    ): Boolean {
        // For each part, the internal temp file is preferred and the external temp file is the
        // fallback. A part with neither file is skipped without error.
        downloadComponent.downloadableParts.forEach { part ->

            // Get temp download file
            val file = getTempFileForDownload(
                storageBehaviour = part.storageBehaviour,
                tempFileType = TempFileType.INTERNAL_TEMP,
            ).let {
                if (it.exists()) {
                    it
                } else {
                    getTempFileForDownload(
                        storageBehaviour = part.storageBehaviour,
                        tempFileType = TempFileType.EXTERNAL_TEMP,
                    )
                }
            }

            // Move temp file to external storage
            if (file.exists()) {
                storageManager.moveFile(sourceFile = file, downloadablePart = part)
            }
        }

        // The result does not show whether any file was moved; it is true whenever the loop
        // finishes.
        return true
    }

    /**
     * Returns the base file first, then one file per name in the given order. Returns null if the
     * base or any split cannot be resolved, or if any resolved file is missing on disk.
     */
    fun getDownloadedSplits(splitNames: List<String>): List<File>? {
        val splitFileList = mutableListOf<File>()

        // Add base file
        val splitStorageBehaviour = AppSplitStorageBehaviour().also {
            it.pathSuffix = "-Base"
        }
        val baseFile = splitStorageBehaviour.getEntityFile(context) ?: return null

        // Add splits
        val splitFiles = try {
            // requireNoNulls throws IllegalArgumentException when any split resolves to null, and
            // the catch turns that into a null result.
            splitNames.map { splitName ->
                AppSplitStorageBehaviour().also {
                    it.pathSuffix = splitName
                }.getEntityFile(context)
            }.requireNoNulls()
        } catch (e: IllegalArgumentException) {
            return null
        }

        splitFileList.add(baseFile)
        splitFileList.addAll(splitFiles)

        if (splitFileList.any { !it.exists() }) {
            return null
        }

        return splitFileList
    }

    /**
     * Recursively deletes the whole splits directory. The temp splits directory is deleted as well
     * only when removeTempFiles is true. A null parent directory is skipped.
     */
    fun removeDownloadedSplits(removeTempFiles: Boolean = false) {
        val appSplitStorageBehaviour = AppSplitStorageBehaviour()
        appSplitStorageBehaviour.getSplitsParentFile(context)?.deleteRecursively()

        if (removeTempFiles) {
            appSplitStorageBehaviour.getTempSplitsParentFile(context)?.deleteRecursively()
        }
    }

    fun isExternalFileExists(
        downloadableEntity: DownloadableEntity,
    ): Boolean {
        // An unresolvable external file counts as not existing.
        return downloadableEntity.getExternalFile(context)?.exists() ?: false
    }

    fun isExternalFileExists(
        storageBehaviour: StorageBehaviour,
    ): Boolean {
        return storageBehaviour.getExternalFile(context)?.exists() ?: false
    }

    /**
     * Defaults to the main pack; pass false to look up the non-main pack.
     */
    fun getExistedExpansionPackFile(
        isMainExpansionPack: Boolean = true,
    ): File? {
        return AppObbStorageBehaviour().getExternalExpansionPackFile(context, isMainExpansionPack)
    }

    fun removeFile(file: File) {
        storageManager.removeFile(file)
    }

    /**
     * Lists only the single-APK entity file, so split files are never included. A missing file
     * gives null rather than an empty list.
     */
    fun getApkFiles(): List<File>? {
        val entityFile = AppStorageBehaviour().getEntityFile(context)
        return if (entityFile != null && entityFile.exists()) {
            listOf(entityFile)
        } else {
            null
        }
    }
}
