/*
 * Body of the sdk-config POST: the host app's package name and its app token.
 */
package dev.kiki.common.internal.update.request

import com.google.gson.annotations.SerializedName

internal data class SdkConfigRequestDto(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("appToken")
    val appToken: String,
)
