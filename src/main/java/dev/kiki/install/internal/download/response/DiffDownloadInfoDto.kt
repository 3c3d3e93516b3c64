/*
 * Gson model for one package diff: download URLs, size, hash, upgradeVersionCode and
 * oldVersionHash, each read from the JSON key of the same name.
 */
package dev.kiki.install.internal.download.response

import com.google.gson.annotations.SerializedName

class DiffDownloadInfoDto(
    @SerializedName("urls")
    val urls: List<String>,
    @SerializedName("size")
    val size: Long,
    @SerializedName("hash")
    val hash: String,
    @SerializedName("upgradeVersionCode")
    val upgradeVersionCode: Long,
    @SerializedName("oldVersionHash")
    val oldVersionHash: String
)
