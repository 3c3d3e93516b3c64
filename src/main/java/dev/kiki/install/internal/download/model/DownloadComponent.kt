/*
 * Builds an ordered list of downloadable parts from a DownloadInfo and derives aggregate state
 * from it. fromDownloadInfo adds extra files first, with OBB storage, then app splits, and the
 * main package last. The main package carries a diff only when an offered diff targets the
 * installed version code. The getters re-sum sizes and rescan statuses on every read, so they
 * follow each part's current mutable state. downloadingPart and nextDownloadPart return the first
 * matching part in that list order.
 */
package dev.kiki.install.internal.download.model

import android.content.Context
import dev.kiki.common.internal.extension.orZero
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.install.internal.model.DiffDownloadInfo
import dev.kiki.install.internal.model.DownloadInfo
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour

class DownloadComponent(val downloadableParts: List<DownloadablePart>) {
    companion object {
        fun fromDownloadInfo(context: Context, downloadInfo: DownloadInfo): DownloadComponent {
            val downloadableParts = mutableListOf<DownloadablePart>()

            // Extra files are skipped unless the flag is set, even when the list is non-null.
            if (downloadInfo.hasAdditionalFile) {
                downloadInfo.additionalFiles?.forEach { additionalDownloadInfo ->
                    val obbStorageBehaviour = AppObbStorageBehaviour().apply {
                        pathSuffix = additionalDownloadInfo.name
                    }
                    downloadableParts.add(
                        DownloadablePart(
                            obbStorageBehaviour,
                            additionalDownloadInfo.cdnUrls,
                            additionalDownloadInfo.hash.toBigInteger(RADIX_BIG_INTEGER),
                            additionalDownloadInfo.name,
                            additionalDownloadInfo.size,
                            null,
                        )
                    )
                }
            }

            // Splits need no flag; a null list adds nothing.
            downloadInfo.appSplits?.forEach { additionalDownloadInfo ->
                val appSplitStorageBehaviour = AppSplitStorageBehaviour().apply {
                    pathSuffix = additionalDownloadInfo.name
                }
                downloadableParts.add(
                    DownloadablePart(
                        appSplitStorageBehaviour,
                        additionalDownloadInfo.cdnUrls,
                        additionalDownloadInfo.hash.toBigInteger(RADIX_BIG_INTEGER),
                        additionalDownloadInfo.name,
                        additionalDownloadInfo.size,
                        null,
                    )
                )
            }

            // Only the main package part receives the diff; every other part gets null.
            val matchingDiff = findMatchingDiff(context, downloadInfo.packageDiffs)

            // Bundles store the base package as a split with the suffix "-Base"; plain packages
            // use app storage.
            val storageBehaviour = if (downloadInfo.isAppBundle) {
                AppSplitStorageBehaviour().apply { pathSuffix = "-Base" }
            } else {
                AppStorageBehaviour()
            }

            downloadableParts.add(
                DownloadablePart(
                    storageBehaviour,
                    downloadInfo.urls.orEmpty(),
                    downloadInfo.hash.toBigInteger(RADIX_BIG_INTEGER),
                    null,
                    downloadInfo.size,
                    matchingDiff,
                )
            )

            return DownloadComponent(downloadableParts)
        }

        /**
         * Reads the installed version code and returns a copy of the first diff whose
         * upgradeVersionCode equals it, or null when the list is null or nothing matches.
         */
        private fun findMatchingDiff(context: Context, packageDiffs: List<DiffDownloadInfo>?): DiffDownloadInfo? {
            val existingVersionCode = PackageManager.getInstalledVersionCode(context)
            val matchingDiff = packageDiffs?.find { info -> info.upgradeVersionCode == existingVersionCode }
            return matchingDiff?.let { diff ->
                DiffDownloadInfo(diff.urls, diff.size, diff.hash, diff.upgradeVersionCode, diff.oldVersionHash)
            }
        }
    }

    /**
     * Integer percent, truncated: 250 of 1000 bytes gives 25. When both sizes are zero, 0.0 / 0 is
     * NaN and toInt gives 0.
     */
    val downloadProgress: Int get() {
        return (100.0 * downloadedSize / totalDownloadSize).toInt()
    }

    /**
     * Each part reports its content length when known, otherwise its expected or diff size.
     */
    val totalDownloadSize: Long get() {
        var size: Long = 0L
        downloadableParts.forEach { part ->
            size += part.getDownloadSize().orZero()
        }
        return size
    }

    val downloadedSize: Long get() {
        var size: Long = 0L
        downloadableParts.forEach { part ->
            size += part.getDownloadedSize().orZero()
        }
        return size
    }

    /**
     * Returns the first part that is not Completed, Failed ones included; null once all are done.
     */
    val downloadingPart get() = downloadableParts.find { it.status != Completed }

    /**
     * Returns the first part still in None, meaning not yet started or reset.
     */
    val nextDownloadPart get() = downloadableParts.find { it.status == None }

    /**
     * A diff is only considered when the main package is the sole part, with no extra files or
     * splits.
     */
    val diffSuitablePart: DownloadablePart? get() {
        return if (downloadableParts.size == 1) downloadableParts.first() else null
    }

    val isDownloadCompleted get() = downloadableParts.all { it.status == Completed }

    /**
     * Either failure status marks the whole component failed.
     */
    val isDownloadFailed get() = downloadableParts.any { it.status == Failed || it.status == FailedStorage }

    val isFailedForStorage get() = downloadableParts.any { it.status == FailedStorage }

    /**
     * Resets every part, which drops any diff in favour of the full download.
     */
    fun errorWhilePatchingDiff() {
        downloadableParts.forEach { part -> part.errorWhilePatchingDiff() }
    }
}

/**
 * Hashes are parsed as hexadecimal strings into BigInteger.
 */
const val RADIX_BIG_INTEGER = 16
