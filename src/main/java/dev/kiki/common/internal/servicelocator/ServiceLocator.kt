package dev.kiki.common.internal.servicelocator

import android.content.Context

/**
 * A map of the SDK's services, keyed by fully qualified class name.
 */
internal interface ServiceLocator {
    val servicesMap: HashMap<String, Any?>

    fun initialize(context: Context)

    /**
     * Initializes [locator] and copies its services into this map, replacing entries under the
     * same keys.
     */
    fun initAndPutInMap(locator: ServiceLocator, context: Context) {
        locator.initialize(context)
        servicesMap.putAll(locator.servicesMap)
    }
}
