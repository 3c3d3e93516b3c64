/*
 * Gathers all data for one app download: token, package URLs and hash, optional diffs, install
 * type, version code, bundle flag, and optional split and additional-file lists.
 */
package dev.kiki.install.internal.model

import dev.kiki.install.internal.installer.model.InstallType

public class DownloadInfo(
  public val token:String,
  public val urls: List<String>?,
  public val hash: String,
  public val size: Long,
  public val packageDiffs: List<DiffDownloadInfo>?,
  public val installType: InstallType,
  public val versionCode: Long,
  public val isAppBundle: Boolean,
  public val appSplits: List<AdditionalDownloadInfo>? = null,
  public val hasAdditionalFile: Boolean,
  public val additionalFiles: List<AdditionalDownloadInfo>? = null,
  public val installationSize: Long?,
)
