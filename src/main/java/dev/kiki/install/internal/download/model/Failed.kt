/*
 * Singleton status for a failed part; it marks the component failed.
 */
package dev.kiki.install.internal.download.model

object Failed : DownloadStatus()
