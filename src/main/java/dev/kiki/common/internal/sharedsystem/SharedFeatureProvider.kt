package dev.kiki.common.internal.sharedsystem

import android.content.Context

/**
 * The hardware and software features the device declares.
 */
internal class SharedFeatureProvider(private val context: Context) {

    fun getSystemFeatures(): List<String> =
        context.packageManager.systemAvailableFeatures.orEmpty()
            .mapNotNull { feature -> feature.name }
            .sorted()
}
