package dev.kiki.install.internal

import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.model.DownloadInfo
import java.math.BigInteger

/**
 * The hash text is parsed as base 16, so "ff" becomes 255; text that is not hex makes BigInteger
 * throw.
 */
internal fun DownloadInfo.toAppDownloaderModel() = AppDownloaderModel(
    hash = BigInteger(hash, 16),
    size = size,
    installType = installType,
    isAppBundle = isAppBundle,
    appSplits = appSplits,
    additionalFiles = additionalFiles,
    hasAdditionalFile = hasAdditionalFile,
    installationSize = installationSize,
)
