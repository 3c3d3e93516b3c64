/*
 * Holds what the device offers apps and copies it field for field into an
 * UpdateClientInfoRequestDto with the same field names.
 */
package dev.kiki.common.internal.sharedsystem

import dev.kiki.common.internal.update.request.UpdateClientInfoRequestDto

/**
 * What the device offers apps: API level, ABIs, features and libraries.
 */
internal data class SharedSystemInfo(
    val sdkInt: Int,
    val supportedAbis: List<String>,
    val features: List<String>,
    val sharedLibraries: List<String>,
    val nativeLibraries: List<String>,
) {
    /**
     * The lists go over in the order the providers built them, sorted.
     */
    fun toUpdateClientInfoRequestDto() = UpdateClientInfoRequestDto(
        sdkInt = sdkInt,
        supportedAbis = supportedAbis,
        features = features,
        sharedLibraries = sharedLibraries,
        nativeLibraries = nativeLibraries,
    )
}
