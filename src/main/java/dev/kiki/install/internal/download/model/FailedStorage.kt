/*
 * Storage-caused failure; counts as failed and also sets isFailedForStorage.
 */
package dev.kiki.install.internal.download.model

object FailedStorage : DownloadStatus()
