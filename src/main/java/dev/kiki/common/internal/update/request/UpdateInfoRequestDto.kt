package dev.kiki.common.internal.update.request

import com.google.gson.annotations.SerializedName
import dev.kiki.common.internal.data.dto.RequestProperties

/**
 * The body of update info and download requests: who asks, with which installed version and
 * signing certificates, on which system, installed from where.
 */
internal data class UpdateInfoRequestDto(
    @SerializedName("properties")
    val properties: RequestProperties?,
    @SerializedName("appToken")
    val appToken: String,
    @SerializedName("versionCode")
    val versionCode: Long,
    @SerializedName("signatures")
    val signatures: List<String>?,
    @SerializedName("clientInfo")
    val clientInfo: UpdateClientInfoRequestDto?,
    @SerializedName("installingPackageName")
    val installingPackageName: String?,
    @SerializedName("initiatingPackageName")
    val initiatingPackageName: String?,
    @SerializedName("originatingPackageName")
    val originatingPackageName: String?,
    @SerializedName("sdkType")
    val sdkType: String,
)
