package dev.kiki.install.internal.storage

import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.fecade.StorageManager
import java.io.File

internal object StorageHelper {

    /**
     * Free space is measured the way StorageManager measures it, so the locator must hold it.
     * Needing no bytes always fits.
     */
    fun hasFreeSpace(dir: File, bytes: Long): Boolean {
        if (bytes <= 0) return true
        val storageManager = InstallServiceLocator.servicesMap[StorageManager::class.java.name] as StorageManager
        return storageManager.getStorageSpace(dir) >= bytes
    }
}
