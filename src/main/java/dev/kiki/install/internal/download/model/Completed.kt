/*
 * Singleton status for a finished part; all-Completed means the component is done.
 */
package dev.kiki.install.internal.download.model

object Completed : DownloadStatus()
