package dev.kiki.common.internal.source

import android.content.Context
import android.content.pm.InstallSourceInfo
import android.content.pm.PackageManager
import android.os.Build
import dev.kiki.common.internal.helper.isApiLevelAndUp

/**
 * Where the platform says the host app was installed from. Each name is null when the platform
 * does not know it; before API 30 only the installing package is known.
 */
internal class InstallSourceProvider(private val context: Context) {

    fun getInstallingPackageName(): String? =
        if (isApiLevelAndUp(Build.VERSION_CODES.R)) {
            getInstallSourceInfo()?.installingPackageName
        } else {
            getLegacyInstallerPackageName()
        }

    fun getInitiatingPackageName(): String? =
        if (isApiLevelAndUp(Build.VERSION_CODES.R)) getInstallSourceInfo()?.initiatingPackageName else null

    fun getOriginatingPackageName(): String? =
        if (isApiLevelAndUp(Build.VERSION_CODES.R)) getInstallSourceInfo()?.originatingPackageName else null

    private fun getInstallSourceInfo(): InstallSourceInfo? = try {
        context.packageManager.getInstallSourceInfo(context.packageName)
    } catch (exception: PackageManager.NameNotFoundException) {
        null
    }

    @Suppress("DEPRECATION")
    private fun getLegacyInstallerPackageName(): String? = try {
        context.packageManager.getInstallerPackageName(context.packageName)
    } catch (exception: IllegalArgumentException) {
        null
    }
}
