package dev.kiki.common.internal.update.response

import com.google.gson.annotations.SerializedName

/**
 * The latest release as the server describes it; [callToActionTitle] labels the update button.
 */
internal data class UpdateInfoResponseDto(
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("versionName")
    val versionName: String,
    @SerializedName("releaseNote")
    val releaseNote: String,
    @SerializedName("isForceUpdate")
    val isForceUpdate: Boolean,
    @SerializedName("callToActionTitle")
    val callToActionTitle: String,
)
