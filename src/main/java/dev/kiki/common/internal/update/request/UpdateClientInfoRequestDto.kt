package dev.kiki.common.internal.update.request

import com.google.gson.annotations.SerializedName

/**
 * The system the app runs on, so the server can offer files that fit it.
 */
internal data class UpdateClientInfoRequestDto(
    @SerializedName("sdkInt")
    val sdkInt: Int,
    @SerializedName("supportedAbis")
    val supportedAbis: List<String>,
    @SerializedName("features")
    val features: List<String>,
    @SerializedName("sharedLibraries")
    val sharedLibraries: List<String>,
    @SerializedName("nativeLibraries")
    val nativeLibraries: List<String>,
)
