package dev.kiki.install.internal.storage.behaviour

import android.content.Context
import java.io.File

/**
 * The APKs of an app bundle, all in one folder: the base as "-Base.apk", each split under its
 * name, so that every file name holds its pathSuffix.
 */
class AppSplitStorageBehaviour : StorageBehaviour() {
    override val folderName: String = "splits"

    override val fileName: String
        get() = if (pathSuffix.endsWith(APK_EXTENSION, ignoreCase = true)) {
            pathSuffix
        } else {
            "$pathSuffix$APK_EXTENSION"
        }

    /** The folder of the downloaded splits, or null when external storage is not available. */
    fun getSplitsParentFile(context: Context): File? = getExternalFolder(context)

    /** The folder of the splits' internal temp files. */
    fun getTempSplitsParentFile(context: Context): File? = getTempFolder(context.filesDir)
}
