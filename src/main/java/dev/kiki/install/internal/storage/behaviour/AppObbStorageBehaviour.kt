package dev.kiki.install.internal.storage.behaviour

import android.content.Context
import dev.kiki.common.internal.helper.PackageManager
import java.io.File

/**
 * An expansion (OBB) file. Its final place is the app's OBB folder under the name the server gives,
 * which follows the Android expansion file convention: main.<versionCode>.<package>.obb or
 * patch.<versionCode>.<package>.obb.
 */
class AppObbStorageBehaviour : StorageBehaviour() {
    override val folderName: String = "obb"

    override val fileName: String
        get() = pathSuffix

    /** Null without a name, so that the OBB folder itself is never taken for a file. */
    override fun getExternalFile(context: Context): File? {
        if (pathSuffix.isBlank()) return null
        return context.obbDir?.let { File(it, pathSuffix) }
    }

    /**
     * With [existingOnly], the main (or patch) expansion file that is in the app's OBB folder now,
     * whatever version it belongs to, or null. Without it, the file that the installed version's
     * expansion file has by the naming convention, whether it exists or not.
     */
    fun getExternalExpansionPackFile(
        context: Context,
        isMain: Boolean,
        existingOnly: Boolean = true,
    ): File? {
        val obbFolder = context.obbDir ?: return null
        val prefix = if (isMain) MAIN_PREFIX else PATCH_PREFIX
        if (!existingOnly) {
            val versionCode = PackageManager.getInstalledVersionCode(context)
            return File(obbFolder, "$prefix$versionCode.${context.packageName}$OBB_EXTENSION")
        }
        return obbFolder.listFiles()
            ?.filter { file ->
                file.isFile &&
                    file.name.startsWith(prefix, ignoreCase = true) &&
                    file.name.endsWith(OBB_EXTENSION, ignoreCase = true)
            }
            ?.maxByOrNull(File::lastModified)
    }

    private companion object {
        const val MAIN_PREFIX = "main."
        const val PATCH_PREFIX = "patch."
        const val OBB_EXTENSION = ".obb"
    }
}
