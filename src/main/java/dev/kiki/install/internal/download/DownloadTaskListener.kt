package dev.kiki.install.internal.download

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import dev.kiki.install.internal.download.listener.DownloadLibraryCommunicator
import dev.kiki.install.internal.download.model.Downloading
import kotlinx.coroutines.launch

internal class DownloadTaskListener(private val downloader: Downloader) : DownloadLibraryCommunicator() {
    /**
     * On resume, the offset already written is passed as progress, so earlier bytes are counted.
     * Bytes are counted here, in the order okdownload calls back and on the part it is fetching;
     * a launched count could run after another, or after the part is completed, and be lost.
     */
    override fun downloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
        downloader.downloadComponent.downloadingPart?.onProgressChanged(info.totalOffset)
    }

    override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
        // Set synchronously, not in a coroutine.
        downloader.downloadComponent.downloadingPart?.status = Downloading
    }

    /**
     * Only the byte increment since the last callback is passed here.
     */
    override fun fetchProgress(task: DownloadTask, blockIndex: Int, increaseBytes: Long) {
        downloader.downloadComponent.downloadingPart?.onProgressChanged(increaseBytes)
        downloader.launch {
            downloader.listener?.onProgressChanged(downloader.downloadComponent)
        }
    }

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?) {
        // Canceled tasks come from stopDownload and must not advance or fail the component.
        if (cause != EndCause.CANCELED) downloader.onTaskEnd(task, cause)
    }
}
