package dev.kiki.install.internal.helper

import android.content.Context
import java.io.File

/**
 * The installed base APK of this app, which a diff patch applies to; null when its path is unknown
 * or the file is missing.
 */
internal fun Context.getInstalledApkFile(): File? =
    applicationInfo?.sourceDir?.let(::File)?.takeIf(File::isFile)
