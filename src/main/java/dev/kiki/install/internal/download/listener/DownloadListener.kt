/*
 * Suspend callbacks for download lifecycle events. Completion, failure and progress receive the
 * DownloadComponent, while start and pause carry nothing.
 */
package dev.kiki.install.internal.download.listener

import dev.kiki.install.internal.download.model.DownloadComponent

internal interface DownloadListener {
    suspend fun onDownloadCompleted(downloadComponent: DownloadComponent)

    suspend fun onDownloadStart()

    suspend fun onDownloadPaused()

    suspend fun onDownloadFailed(downloadComponent: DownloadComponent)

    suspend fun onProgressChanged(downloadComponent: DownloadComponent)
}
