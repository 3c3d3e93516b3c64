/*
 * Data class for an installable app entity whose storage is handled by AppStorageBehaviour, with
 * an optional version code.
 */
package dev.kiki.install.internal.storage

import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour

data class AppDownloadableEntity(
    val entityVersionCode: Long? = null,
) : DownloadableEntity(
    storageBehaviour = AppStorageBehaviour(),
)
