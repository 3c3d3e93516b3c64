/*
 * Holds a download progress snapshot; being Serializable lets it pass through Java serialization.
 */
package dev.kiki.install.internal.download.progress.model

import java.io.Serializable

class DownloadProgressInfo(
    val totalSize: Long,
    val progress: Int,
    val downloadedSize: Long
) : Serializable
