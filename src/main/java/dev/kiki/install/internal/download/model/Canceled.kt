/*
 * Singleton status for a canceled download, compared by identity.
 */
package dev.kiki.install.internal.download.model

object Canceled : DownloadStatus()
