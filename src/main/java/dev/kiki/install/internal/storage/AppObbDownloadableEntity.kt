/*
 * Downloadable expansion-pack entity backed by AppObbStorageBehaviour, with an optional version
 * code.
 */
package dev.kiki.install.internal.storage

import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour

data class AppObbDownloadableEntity constructor(
    val entityVersionCode: Long? = null,
) : DownloadableEntity(
    storageBehaviour = AppObbStorageBehaviour(),
) {

    /**
     * Case-insensitive prefix test on pathSuffix: "MAIN.obb" gives true and "patch.obb" gives
     * false.
     */
    val isMainExpansionPack get() = pathSuffix.startsWith(prefix = "main", ignoreCase = true)
}
