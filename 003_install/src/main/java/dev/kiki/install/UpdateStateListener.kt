package dev.kiki.install

import dev.kiki.install.model.UpdateInfoResult

interface UpdateStateListener {
    fun onUpdateStatusChanged(updateStatus: UpdateStatus)
    /**
     * Total comes first, downloaded second; keep this order at call sites.
     */
    fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long)
    fun onUpdateErrorHappened(errorCode: Int)
    fun onGetUpdateInfo(result: UpdateInfoResult)
}
