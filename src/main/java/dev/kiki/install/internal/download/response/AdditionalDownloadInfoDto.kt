/*
 * Gson model for one extra downloadable file; the JSON key "urls" fills cdnUrls, and other keys
 * match their property names.
 */
package dev.kiki.install.internal.download.response

import com.google.gson.annotations.SerializedName

class AdditionalDownloadInfoDto(
    @SerializedName("size") val size: Long,
    @SerializedName("hash") val hash: String,
    @SerializedName("name") val name: String,
    @SerializedName("urls") val cdnUrls: List<String>
)
