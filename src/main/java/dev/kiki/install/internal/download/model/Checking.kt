package dev.kiki.install.internal.download.model

/** The download status used to indicate that, the file is being checked. */
internal object Checking : DownloadStatus()
