package dev.kiki.common.internal.sharedsystem

import android.os.Build

/**
 * Gathers [SharedSystemInfo]. The system does not change while the process runs, so it is
 * gathered once and then kept.
 */
internal class SharedSystemInfoProvider(
    private val sharedFeatureProvider: SharedFeatureProvider,
    private val sharedLibraryInfoProvider: SharedLibraryInfoProvider,
) {
    @Volatile
    private var systemInfo: SharedSystemInfo? = null

    suspend fun getSharedSystemInfo(): SharedSystemInfo = systemInfo ?: SharedSystemInfo(
        sdkInt = Build.VERSION.SDK_INT,
        supportedAbis = Build.SUPPORTED_ABIS.orEmpty().filterNotNull(),
        features = sharedFeatureProvider.getSystemFeatures(),
        sharedLibraries = sharedLibraryInfoProvider.getSharedLibraryNames(),
        nativeLibraries = sharedLibraryInfoProvider.getNativeLibraryNames(),
    ).also { systemInfo = it }
}
