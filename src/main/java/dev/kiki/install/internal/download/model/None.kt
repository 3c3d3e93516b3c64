package dev.kiki.install.internal.download.model

/**
 * The default status before any download operation has started.
 */
object None : DownloadStatus()
