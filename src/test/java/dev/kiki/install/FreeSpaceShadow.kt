package dev.kiki.install

import android.os.StatFs
import android.os.storage.StorageManager
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager

/**
 * The free space of the test device, which Robolectric answers with 0 both to
 * StorageManager.getAllocatableBytes (the library's check) and to StatFs (okdownload's
 * pre-allocation check). robolectric.properties installs these shadows for every test.
 */
@Implements(StorageManager::class)
class FreeSpaceShadow : ShadowStorageManager() {
    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long = freeBytes

    companion object {
        private const val DEVICE_FREE_BYTES = 8L shl 30

        /** Bytes free on the test device. */
        @JvmStatic
        var freeBytes = DEVICE_FREE_BYTES

        @Resetter
        @JvmStatic
        fun resetFreeSpace() {
            freeBytes = DEVICE_FREE_BYTES
            ShadowStorageManager.reset()
        }
    }
}

@Implements(StatFs::class)
class FreeSpaceStatFsShadow : ShadowStatFs() {
    @Implementation
    override fun getAvailableBytes(): Long = FreeSpaceShadow.freeBytes
}
