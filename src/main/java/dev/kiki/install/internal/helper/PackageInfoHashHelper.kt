/*
 * Collects hashes of the installed app's split APKs and of its main and patch expansion (OBB)
 * files, pairing each file name with its hash as text. Both functions read a Context taken lazily
 * from the install service locator on first use, so it must be registered there before either is
 * called, or the cast fails.
 */
package dev.kiki.install.internal.helper

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.install.internal.extensions.hash
import dev.kiki.install.internal.model.ObbInfo
import dev.kiki.install.internal.model.SplitInfo
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import java.io.File

internal object PackageInfoHashHelper {

    private val contextLazy = lazy {
        InstallServiceLocator.servicesMap[Context::class.java.name] as Context
    }

    private val context: Context by contextLazy

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    internal fun getSplitApkHash(): List<SplitInfo>? {
        val info = PackageManager.getPackageInfo(context)
        // Returns null, not an empty list, when package info or its split source directories are
        // absent.
        val sourceDirs = info?.applicationInfo?.splitPublicSourceDirs ?: return null

        return sourceDirs.map(::File).map { file ->
            SplitInfo(file.name, file.hash().toString())
        }
    }

    internal fun getObbApkHash(): List<ObbInfo> {
        val mainObbFile = AppObbStorageBehaviour().getExternalExpansionPackFile(context, true, false)
        val patchObbFile = AppObbStorageBehaviour().getExternalExpansionPackFile(context, false, false)

        // Main and patch files are checked separately; only those that exist are kept.
        return listOf(mainObbFile, patchObbFile).mapNotNull { file ->
            file?.takeIf(File::exists)?.let {
                // A file whose hash comes back null is dropped instead of failing the whole list.
                it.hash()?.let { hash ->
                    ObbInfo(it.name, hash.toString())
                }
            }
        }
    }
}
