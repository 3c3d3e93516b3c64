package dev.kiki.common.internal.data.entity

import com.google.gson.annotations.SerializedName

/**
 * The device as the server sees it in request properties.
 */
internal data class DeviceInfo(
    @SerializedName("manufacturer")
    val manufacturer: String,
    @SerializedName("brand")
    val brand: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("device")
    val device: String,
    @SerializedName("product")
    val product: String,
)
