/*
 * Receives update progress: status changes, byte counts while downloading, integer error codes and
 * the result of fetching update info.
 */
package dev.kiki.install

import dev.kiki.install.model.UpdateInfoResult

interface UpdateStateListener {
    fun onUpdateStatusChanged(updateStatus: UpdateStatus)
    fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long)
    fun onUpdateErrorHappened(errorCode: Int)
    fun onGetUpdateInfo(result: UpdateInfoResult)
}
