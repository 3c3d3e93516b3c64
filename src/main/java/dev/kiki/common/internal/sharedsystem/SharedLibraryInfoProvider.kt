package dev.kiki.common.internal.sharedsystem

import android.content.Context

/**
 * The shared libraries of the system: the Java libraries the package manager declares and the
 * native libraries [NativeLibraryFinder] finds.
 */
internal class SharedLibraryInfoProvider(
    private val context: Context,
    private val nativeLibraryFinder: NativeLibraryFinder,
) {
    fun getSharedLibraryNames(): List<String> =
        context.packageManager.systemSharedLibraryNames.orEmpty().filterNotNull().sorted()

    suspend fun getNativeLibraryNames(): List<String> = nativeLibraryFinder.findNativeLibraries()
}
