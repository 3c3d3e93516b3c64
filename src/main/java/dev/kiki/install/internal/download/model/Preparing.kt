package dev.kiki.install.internal.download.model

/** The download status used to indicate that, the download is being prepared. */
object Preparing : DownloadStatus()
