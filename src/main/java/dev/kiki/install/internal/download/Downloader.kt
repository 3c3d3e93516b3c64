/*
 * Downloads the parts of a DownloadComponent one after another with okdownload, each to a temp
 * file, and reports start, progress, pause, completion and failure to the listener on the IO
 * dispatcher. startDownloadComponent must run first: it sets downloadComponent and checks free
 * space, then continueDownload either starts the next part or reports the final outcome. When a
 * task ends, DownloadTaskListener calls onTaskEnd, which checks the hash of a completed file, sets
 * the part's status and loops back to continueDownload. currentTask holds the task in flight so
 * that stopDownload can cancel it, and a canceled end never advances the queue.
 */
package dev.kiki.install.internal.download

import android.content.Context
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.EndCause.CANCELED
import com.liulishuo.okdownload.core.cause.EndCause.COMPLETED
import com.liulishuo.okdownload.core.cause.EndCause.ERROR
import com.liulishuo.okdownload.core.cause.EndCause.PRE_ALLOCATE_FAILED
import dev.kiki.common.internal.extension.orFalse
import dev.kiki.install.internal.download.listener.DownloadLibraryCommunicator
import dev.kiki.install.internal.download.listener.DownloadListener
import dev.kiki.install.internal.download.model.Completed
import dev.kiki.install.internal.download.model.DownloadComponent
import dev.kiki.install.internal.download.model.DownloadablePart
import dev.kiki.install.internal.download.model.Failed
import dev.kiki.install.internal.download.model.FailedStorage
import dev.kiki.install.internal.extensions.hashIsSameWith
import dev.kiki.install.internal.storage.StorageHelper
import dev.kiki.install.internal.storage.behaviour.base.TempFileType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class Downloader(private val context: Context) : CoroutineScope {

  private var currentTask: DownloadTask? = null
  internal lateinit var downloadComponent: DownloadComponent
  internal var listener: DownloadListener? = null

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.IO

  /**
   * Space needed is the full size of every part that has neither a final file nor a temp file; for
   * example, parts of 40 and 60 bytes where only the first exists need 60 bytes free in filesDir.
   */
  private fun hasEnoughFreeSpace(): Boolean {
    var downloadedBytes = 0L
    var targetBytes = 0L

    for (part in downloadComponent.downloadableParts) {
      val isDownloaded = part.storageBehaviour.isFileExists(context) || part.isTempFileExists(context)
      if (isDownloaded) {
        downloadedBytes += part.getDownloadSize()
      }
      targetBytes += part.getDownloadSize()
    }

    val needSpace = targetBytes - downloadedBytes

    return StorageHelper.hasFreeSpace(context.filesDir, needSpace)
  }

  /**
   * A finished or failed component is reported before any new part is started; if nextDownloadPart
   * is null, nothing is reported at all.
   */
  private fun continueDownload() {
    when {
      downloadComponent.isDownloadCompleted -> launchSuspendBlock { listener?.onDownloadCompleted(downloadComponent) }
      downloadComponent.isDownloadFailed -> launchSuspendBlock { listener?.onDownloadFailed(downloadComponent) }
      else -> downloadComponent.nextDownloadPart?.let(::startPartDownload)
    }
  }

  private fun startPartDownload(downloadablePart: DownloadablePart) {
    // A part with no URL is marked Failed and the queue moves on at once, without building a task.
    val url = downloadablePart.getDownloadURL() ?: run {
      downloadablePart.status = Failed
      continueDownload()
      return
    }

    // The temp file kind depends on whether the part's APK is fetched normally or as a patch.
    val apkDownloadType = if (downloadablePart.isDownloadAPKNormally) {
      TempFileType.INTERNAL_TEMP
    } else {
      TempFileType.INTERNAL_PATCH_TEMP
    }
    val file = downloadablePart.storageBehaviour.getTempDownloadFile(context, apkDownloadType)

    // One connection per task, with progress callbacks at most every PROGRESS_UPDATE_MILLIS; the
    // task is kept in currentTask so that stopDownload can cancel it.
    val downloadTask = DownloadTask.Builder(url, file)
      .setConnectionCount(1)
      .setFilename("")
      .setMinIntervalMillisCallbackProcess(PROGRESS_UPDATE_MILLIS)
      .build()
      .also { currentTask = it }

    downloadTask.enqueue(createDownloadListener())
    launchSuspendBlock { listener?.onDownloadStart() }
  }

  private fun createDownloadListener(): DownloadLibraryCommunicator = DownloadTaskListener(this)

  private fun launchSuspendBlock(block: suspend () -> Unit) {
    launch { block() }
  }

  internal fun onTaskEnd(task: DownloadTask, cause: EndCause) {
    val downloadingPart = downloadComponent.downloadingPart

    // With no part marked as downloading, the end is reported as a failure of the whole component.
    if (downloadingPart == null) {
      launchSuspendBlock { listener?.onDownloadFailed(downloadComponent) }
      return
    }

    launch {
      // A null cause means the task was canceled, so the coroutine stops without changing any
      // status.
      val correctedCause = resolveEndCause(cause, task, downloadingPart) ?: return@launch

      when (correctedCause) {
        COMPLETED -> {
          downloadingPart.status = Completed
          continueDownload()
        }
        ERROR -> {
          // The part's status is left unchanged while its retry policy still allows another try.
          failIfNotRetryable(downloadingPart)
          continueDownload()
        }
        CANCELED -> Unit // ignore
        PRE_ALLOCATE_FAILED -> {
          downloadingPart.status = FailedStorage
          continueDownload()
        }
        else -> {
          downloadingPart.status = Failed
          continueDownload()
        }
      }
    }
  }

  /**
   * Provides a hashing check of a completed download and returns null
   * if download was canceled.
   */
  private fun resolveEndCause(
    cause: EndCause,
    task: DownloadTask,
    downloadablePart: DownloadablePart
  ): EndCause? {
    return when (cause) {
      // A null file or a differing hash makes this check fail: the file is deleted, the part is
      // told through hashNotSame, and the end is handled as ERROR, so the retry policy decides.
      COMPLETED -> if (!task.file?.hashIsSameWith(downloadablePart.downloadHash()).orFalse()) {
        task.file?.delete()

        downloadablePart.hashNotSame()

        ERROR
      } else {
        COMPLETED
      }
      CANCELED -> null
      else -> cause
    }
  }

  private fun failIfNotRetryable(downloadingPart: DownloadablePart) {
    if (!downloadingPart.downloadRetryPolicy.canRetry()) {
      downloadingPart.status = Failed
    }
  }

  fun setDownloadListener(downloadListener: DownloadListener) {
    listener = downloadListener
  }

  suspend fun startDownloadComponent(downloadComponent: DownloadComponent) {
    this.downloadComponent = downloadComponent

    if (hasEnoughFreeSpace()) continueDownload()
    else {
      // When space is short, only the first part is marked FailedStorage, and the listener is
      // called directly because this function already suspends.
      downloadComponent.downloadableParts.first().status = FailedStorage
      listener?.onDownloadFailed(downloadComponent)
    }
  }

  fun stopDownload() {
    // Pause is reported before the cancel; the CANCELED end that follows is dropped, so the part
    // keeps its status.
    launchSuspendBlock { listener?.onDownloadPaused() }
    currentTask?.cancel()
    currentTask = null
  }

  private companion object {
    const val PROGRESS_UPDATE_MILLIS = 500
    const val MIN_TOTAL_LENGTH = 0L
  }
}
