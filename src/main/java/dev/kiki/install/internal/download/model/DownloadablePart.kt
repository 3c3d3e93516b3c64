/*
 * Models one file to download, with its storage target, URL list, expected hash and size,
 * optionally backed by a diff. A part starts in diff mode when diff info is given. It falls back
 * to the full download once a diff attempt has failed or a patch error triggers reset. reset also
 * rewinds the URL index, status, content length and progress. Progress is kept as a running byte
 * total fed by onProgressChanged.
 */
package dev.kiki.install.internal.download.model

import android.content.Context
import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo
import dev.kiki.install.internal.model.DiffDownloadInfo
import dev.kiki.install.internal.storage.behaviour.StorageBehaviour
import java.math.BigInteger

open class DownloadablePart(
    val storageBehaviour: StorageBehaviour,
    val downloadUrls: List<String>,
    // hash of the completed download.
    val completedDownloadHash: BigInteger?,
    val name: String? = null,
    private val downloadSize: Long = 0,
    private val diffDownloadInfo: DiffDownloadInfo?
) {
    var status: DownloadStatus = None

    /**
     * Content length reported for the download; used as the download size
     * instead of the known one when it is positive.
     */
    var contentLength = 0L
    private val isDiffDownload = diffDownloadInfo != null
    /**
     * Only reset changes this, and only to true, so diff mode is never re-entered.
     */
    var isDownloadAPKNormally = !isDiffDownload
        private set

    private var currentUrlIndex = 0
    val downloadRetryPolicy = DownloadRetryPolicy()
    private var progressInfo: DownloadProgressInfo = DownloadProgressInfo(0, 0, 0)

    /** Hash of the download; the diff's hash for diff downloads. */
    fun downloadHash(): BigInteger? = if (isDownloadAPKNormally) {
        completedDownloadHash
    } else {
        diffDownloadInfo?.hash
    }

    /**
     * Returns null once the index passes the end of the list, and always for an empty list.
     */
    private fun getCurrentDownloadUrl() =
        if (currentUrlIndex < downloadUrls.size) downloadUrls[currentUrlIndex] else null

    /**
     * A diff URL is used only at index 0 with no recorded failure, so one failed attempt ends diff
     * mode.
     */
    private fun canUseDiffUrl(): Boolean {
        val diffUrls = diffDownloadInfo?.urls
        val diffUrlCount = diffUrls?.size ?: 0
        return currentUrlIndex < diffUrlCount &&
            currentUrlIndex == 0 &&
            downloadRetryPolicy.failedCount == 0
    }

    /**
     * On fallback, reset switches to full mode, so getDownloadURL then reads the normal list from
     * index 0.
     */
    private fun selectUrl(): String? {
      return if (canUseDiffUrl()) {
          diffDownloadInfo?.urls!![currentUrlIndex]
      } else {
          reset()
          getDownloadURL()
      }
    }

    private fun reset() {
        contentLength = 0L
        isDownloadAPKNormally = true
        currentUrlIndex = 0
        status = None
        progressInfo = DownloadProgressInfo(downloadSize, 0, 0)
    }

    fun getDownloadURL(): String? {
        return if (isDownloadAPKNormally) {
            getCurrentDownloadUrl()
        } else {
            selectUrl()
        }
    }

    /**
     * A positive server-reported length wins; otherwise diff mode uses the diff's size.
     */
    fun getDownloadSize(): Long {
        return if (contentLength > 0) {
            contentLength
        } else {
            if (isDownloadAPKNormally) {
                downloadSize
            } else {
                diffDownloadInfo!!.size
            }
        }
    }

    fun getDownloadedSize(): Long {
        return progressInfo.downloadedSize
    }

    /**
     * The percent uses the expected full size, not the content length: 512 of 2048 bytes gives 25.
     */
    fun onProgressChanged(increaseBytes: Long) {
        // increaseBytes is an increment added to the running total.
        val newTotalDownloadedSize = progressInfo.downloadedSize + increaseBytes
        val newProgressValue =
            (newTotalDownloadedSize.toFloat() * 100 / downloadSize).toInt()
        progressInfo =
            DownloadProgressInfo(downloadSize, newProgressValue, newTotalDownloadedSize)
    }

    /** If we encountered an error while patching diff, we should download the complete APK. */
    fun errorWhilePatchingDiff() {
        reset()
    }

    fun isFileExists(context: Context): Boolean =
        storageBehaviour.isFileExists(context)

    fun isTempFileExists(context: Context): Boolean =
        storageBehaviour.isTempFileExists(context)

    /**
     * Unlike reset, this keeps the mode, URL index and content length, and zeroes the recorded
     * sizes.
     */
    fun hashNotSame() {
        status = None
        progressInfo = DownloadProgressInfo(0, 0, 0)
    }
}
