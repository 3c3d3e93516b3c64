package dev.kiki.install.internal.request

import dev.kiki.install.internal.download.model.RADIX_BIG_INTEGER
import dev.kiki.install.internal.download.response.AdditionalDownloadInfoDto
import dev.kiki.install.internal.download.response.DiffDownloadInfoDto
import dev.kiki.install.internal.download.response.DownloadInfoResponseDto
import dev.kiki.install.internal.installer.model.InstallType
import dev.kiki.install.internal.model.AdditionalDownloadInfo
import dev.kiki.install.internal.model.DiffDownloadInfo
import dev.kiki.install.internal.model.DownloadInfo

/**
 * [DownloadInfoResponseDto] converter extension function
 *
 * @see DownloadInfoResponseDto
 */
internal fun DownloadInfoResponseDto.toDownloadInfo() = DownloadInfo(
    token,
    urls,
    hash,
    size,
    packageDiffs?.map { diff -> diff.toDiffDownloadInfo() },
    InstallType.getTypeOrDefault(installType),
    versionCode,
    isAppBundle,
    appSplits?.map { split -> split.toAdditionalDownloadInfo() },
    hasAdditionalFile,
    additionalFiles?.map { file -> file.toAdditionalDownloadInfo() },
    installationSize,
)

/**
 * [DiffDownloadInfoDto] converter extension function
 *
 * @see DiffDownloadInfoDto
 */
internal fun DiffDownloadInfoDto.toDiffDownloadInfo() = DiffDownloadInfo(
    urls,
    size,
    hash.toBigInteger(RADIX_BIG_INTEGER),
    upgradeVersionCode,
    oldVersionHash,
)

/**
 * [AdditionalDownloadInfoDto] converter extension function
 *
 * @see AdditionalDownloadInfoDto
 */
private fun AdditionalDownloadInfoDto.toAdditionalDownloadInfo() = AdditionalDownloadInfo(
    size,
    hash,
    name,
    cdnUrls,
)
