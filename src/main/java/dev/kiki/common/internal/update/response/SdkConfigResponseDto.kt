/*
 * Reply to the sdk-config POST; ConfigRepository stores shareLink in the settings.
 */
package dev.kiki.common.internal.update.response

import com.google.gson.annotations.SerializedName

internal data class SdkConfigResponseDto(
    @SerializedName("shareLink")
    val shareLink: String,
)
