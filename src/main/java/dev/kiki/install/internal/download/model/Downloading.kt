package dev.kiki.install.internal.download.model

/** The download status used to indicate that, the file is being downloaded. */
object Downloading : DownloadStatus()
