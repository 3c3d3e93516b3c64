package dev.kiki.install.internal.storage

import android.content.Context
import dev.kiki.install.internal.storage.behaviour.StorageBehaviour
import java.io.File
import java.math.BigInteger

/**
 * A downloadable file and where it is stored. The path suffix is the behaviour's, so setting it
 * here names the entity's files.
 */
open class DownloadableEntity(
    val storageBehaviour: StorageBehaviour,
) {
    var pathSuffix: String
        get() = storageBehaviour.pathSuffix
        set(value) {
            storageBehaviour.pathSuffix = value
        }

    /** Addresses the entity is downloaded from. */
    var cdnUrls: List<String> = emptyList()
        private set

    /** SHA-1 of the complete file. */
    var hash: BigInteger? = null
        private set

    fun getExternalFile(context: Context): File? = storageBehaviour.getExternalFile(context)

    fun setDownloaderInfo(cdnUrls: List<String>, hash: BigInteger?) {
        this.cdnUrls = cdnUrls
        this.hash = hash
    }
}
