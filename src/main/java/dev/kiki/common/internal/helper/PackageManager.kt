package dev.kiki.common.internal.helper

import android.content.Context
import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/**
 * What the platform's package manager knows of the host app.
 */
internal object PackageManager {

    /**
     * The host app's installed version code; 0 when the platform does not know the package.
     */
    fun getInstalledVersionCode(context: Context): Long =
        getPackageInfo(context)?.let(PackageInfoCompat::getLongVersionCode) ?: 0L

    /**
     * The host app's package info, or null when the platform does not know the package.
     */
    fun getPackageInfo(context: Context): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (exception: android.content.pm.PackageManager.NameNotFoundException) {
        null
    }
}
