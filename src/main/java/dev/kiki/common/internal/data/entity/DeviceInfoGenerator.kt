/*
 * Builds a DeviceInfo from the platform's Build fields, turning any null field into an empty
 * string.
 */
package dev.kiki.common.internal.data.entity

import android.os.Build

/**
 * Reads the device's build properties.
 */
internal object DeviceInfoGenerator {
    fun getDeviceInfo(): DeviceInfo = DeviceInfo(
        manufacturer = Build.MANUFACTURER.orEmpty(),
        brand = Build.BRAND.orEmpty(),
        model = Build.MODEL.orEmpty(),
        device = Build.DEVICE.orEmpty(),
        product = Build.PRODUCT.orEmpty(),
    )
}
