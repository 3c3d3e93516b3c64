package dev.kiki.common.internal.data.dto

import com.google.gson.annotations.SerializedName
import dev.kiki.common.internal.data.entity.DeviceInfo

/**
 * Who is asking: sent with update and download requests. [config] is the language the host app
 * chose, [locale] the device's default language.
 */
internal data class RequestProperties(
    @SerializedName("clientId")
    val clientId: String,
    @SerializedName("verCode")
    val verCode: Long,
    @SerializedName("sdk")
    val sdk: Int,
    @SerializedName("sdkVersion")
    val sdkVersion: String,
    @SerializedName("config")
    val config: String,
    @SerializedName("locale")
    val locale: String,
    @SerializedName("deviceInfo")
    val deviceInfo: DeviceInfo,
)
