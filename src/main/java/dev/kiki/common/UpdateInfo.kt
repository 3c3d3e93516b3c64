package dev.kiki.common

import android.content.Context
import dev.kiki.common.internal.helper.PackageManager

/**
 * What the server tells about the latest release of the host app.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val releaseNote: String,
    val isForceUpdate: Boolean,
) {
    /**
     * True when the released version code is higher than the installed one.
     */
    fun isUpdateAvailable(context: Context): Boolean =
        versionCode > PackageManager.getInstalledVersionCode(context)
}
