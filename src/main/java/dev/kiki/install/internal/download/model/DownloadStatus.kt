/*
 * Sealed root of download states; each state is a singleton object.
 */
package dev.kiki.install.internal.download.model

sealed class DownloadStatus
