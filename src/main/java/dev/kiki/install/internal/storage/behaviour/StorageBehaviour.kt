package dev.kiki.install.internal.storage.behaviour

import android.content.Context
import dev.kiki.install.internal.storage.behaviour.base.TempFileType
import java.io.File

/**
 * Where one kind of downloaded file lives. Downloads go to a temp file under the app's private
 * files folder (or, as a fallback, under its external files folder) and are then moved to the
 * external file, the entity's final place.
 */
abstract class StorageBehaviour {

    /** Tells files of the same kind apart, such as a split or OBB name; empty for the base APK. */
    var pathSuffix: String = ""

    /** Folder of this kind of file below the library's temp and external folders. */
    protected abstract val folderName: String

    /** Name of the entity's file in its final place. */
    protected abstract val fileName: String

    fun getInternalTempFile(context: Context): File =
        File(getTempFolder(context.filesDir), "$fileName$TEMP_EXTENSION")

    fun getInternalPatchTempFile(context: Context): File =
        File(getTempFolder(context.filesDir), "$fileName$PATCH_EXTENSION$TEMP_EXTENSION")

    /**
     * Falls back to the private files folder when external storage is not available.
     */
    fun getExternalTempFile(context: Context): File =
        File(getTempFolder(context.getExternalFilesDir(null) ?: context.filesDir), "$fileName$TEMP_EXTENSION")

    fun getTempDownloadFile(context: Context, type: TempFileType): File = when (type) {
        TempFileType.INTERNAL_TEMP -> getInternalTempFile(context)
        TempFileType.INTERNAL_PATCH_TEMP -> getInternalPatchTempFile(context)
        TempFileType.EXTERNAL_TEMP -> getExternalTempFile(context)
    }

    /**
     * Null when external storage is not available. These folders are the ones KikiFileProvider
     * shares (res/xml/kiki_file_paths.xml).
     */
    open fun getExternalFile(context: Context): File? =
        getExternalFolder(context)?.let { File(it, fileName) }

    /** The downloaded entity in its final place. */
    open fun getEntityFile(context: Context): File? = getExternalFile(context)

    fun isFileExists(context: Context): Boolean = getEntityFile(context)?.isFile == true

    fun isTempFileExists(context: Context): Boolean =
        getInternalTempFile(context).isFile || getExternalTempFile(context).isFile

    protected fun getExternalFolder(context: Context): File? =
        context.getExternalFilesDir(null)?.let { File(File(it, ROOT_FOLDER), folderName) }

    protected fun getTempFolder(root: File): File = File(File(File(root, ROOT_FOLDER), TEMP_FOLDER), folderName)

    internal companion object {
        const val ROOT_FOLDER = "kiki_install"
        const val TEMP_FOLDER = "temp"
        const val TEMP_EXTENSION = ".tmp"
        const val PATCH_EXTENSION = ".patch"
        const val APK_EXTENSION = ".apk"
    }
}
