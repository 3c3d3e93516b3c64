package dev.kiki.install.internal.download.listener

import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.DownloadListener as OkDownloadListener

/**
 * okdownload's task listener with the callbacks the downloader does not use left empty, so a
 * subclass implements only breakpoint resume, fetch start, fetch progress and task end.
 */
internal abstract class DownloadLibraryCommunicator : OkDownloadListener {
    override fun taskStart(task: DownloadTask) = Unit

    override fun connectTrialStart(task: DownloadTask, requestHeaderFields: Map<String, List<String>>) = Unit

    override fun connectTrialEnd(
        task: DownloadTask,
        responseCode: Int,
        responseHeaderFields: Map<String, List<String>>,
    ) = Unit

    override fun downloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause) = Unit

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: Map<String, List<String>>) = Unit

    override fun connectEnd(
        task: DownloadTask,
        blockIndex: Int,
        responseCode: Int,
        responseHeaderFields: Map<String, List<String>>,
    ) = Unit

    override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) = Unit
}
