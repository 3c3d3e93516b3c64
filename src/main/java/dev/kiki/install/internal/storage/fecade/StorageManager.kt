/*
 * Deletes files, moves downloaded parts and reports free storage space for a given Context. Each
 * part's paths come from its StorageBehaviour, and moves go through the shared moveTo helper.
 * Space checks use the platform StorageManager's allocatable bytes from Android O on, and StatFs
 * on older releases.
 */
package dev.kiki.install.internal.storage.fecade

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
import android.os.Build.VERSION_CODES.O
import android.os.StatFs
import dev.kiki.install.internal.download.model.DownloadablePart
import dev.kiki.install.internal.extensions.moveTo
import dev.kiki.install.internal.storage.behaviour.StorageBehaviour
import java.io.File

@Suppress("kotlin:S6310")
internal class StorageManager(
    private val context: Context
) {

    /**
     * The entity file is deleted whenever one exists. The internal and external temp files are
     * removed only when removeTempFiles is true, and no delete result is checked.
     */
    fun removeFile(storageBehaviour: StorageBehaviour, removeTempFiles: Boolean = false) {
        storageBehaviour.getEntityFile(context)?.delete()

        if (removeTempFiles) {
            val internalTempFile = storageBehaviour.getInternalTempFile(context)
            if (internalTempFile.exists()) {
                internalTempFile.delete()
            }

            val externalTempFile = storageBehaviour.getExternalTempFile(context)
            if (externalTempFile.exists()) {
                externalTempFile.delete()
            }
        }
    }

    suspend fun moveFile(sourceFile: File, downloadablePart: DownloadablePart): Boolean {
        // A part with no external file cannot be moved, so false is returned and sourceFile is
        // left alone. A null result from moveTo also becomes false.
        val destinationFile = downloadablePart.storageBehaviour.getExternalFile(context) ?: return false
        return sourceFile.moveTo(destinationFile) ?: false
    }

    fun removeFile(file: File): Boolean {
        return try {
            file.delete()
        } catch (ex: Exception) {
            false
        }
    }

    internal suspend fun File.moveTo(destination: File): Boolean? = moveTo(this, destination)

    fun getStorageSpace(file: File): Long {
        val systemService = context.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
        return if (SDK_INT >= O) {
            with(systemService) {
                val storageVolume = getStorageVolume(file)
                val uuid = storageVolume?.uuid
                // A file on no known volume, or on a volume without a UUID, is measured against
                // the default volume.
                getAllocatableBytes(
                    if (storageVolume == null || uuid == null) android.os.storage.StorageManager.UUID_DEFAULT
                    else getUuidForPath(file)
                )
            }
        } else {
            file.getStorageSpaceUsingStatFs()
        }
    }

    fun getStorageSpaceToInstall(): Long = getStorageSpace(context.filesDir)

    fun getStorageSpaceToInstallObb(): Long = getStorageSpace(context.obbDir)

    fun File.getStorageSpaceUsingStatFs(): Long {
        val stat = StatFs(path)
        return if (SDK_INT >= JELLY_BEAN_MR2) {
            stat.blockSizeLong * stat.availableBlocksLong
        } else {
            // Int times Long gives a Long, so 4096-byte blocks times 1,000,000 free blocks yields
            // 4,096,000,000 instead of overflowing Int.
            stat.blockSize * stat.availableBlocks.toLong()
        }
    }
}
