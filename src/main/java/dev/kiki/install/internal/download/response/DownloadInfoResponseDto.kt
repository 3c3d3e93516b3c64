/*
 * Gson model of the download-info response: token, URLs, hash and size of the main package,
 * optional package diffs, split and additional-file lists, and install metadata.
 */
package dev.kiki.install.internal.download.response

import com.google.gson.annotations.SerializedName

/**
 * The "= null" defaults take effect only when Kotlin code calls this constructor; Gson leaves any
 * missing key null, and the property hasAdditionalFile reads the key "hasAdditionalFiles".
 */
class DownloadInfoResponseDto(
    @SerializedName("token")
    val token: String,
    @SerializedName("urls")
    val urls: List<String>?,
    @SerializedName("hash")
    val hash: String,
    @SerializedName("size")
    val size: Long,
    @SerializedName("packageDiffs")
    val packageDiffs: List<DiffDownloadInfoDto>?,
    @SerializedName("installType")
    val installType: Int,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("isAppBundle")
    val isAppBundle: Boolean,
    @SerializedName("appSplits")
    val appSplits: List<AdditionalDownloadInfoDto>? = null,
    @SerializedName("hasAdditionalFiles")
    val hasAdditionalFile: Boolean,
    @SerializedName("additionalFiles")
    val additionalFiles: List<AdditionalDownloadInfoDto>? = null,
    @SerializedName("installationSize")
    val installationSize: Long?
)
