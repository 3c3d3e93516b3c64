/*
 * Serializable size, hash, name and CDN URL list for one split or additional file.
 */
package dev.kiki.install.internal.model

import java.io.Serializable

public class AdditionalDownloadInfo(
  public val size: Long,
  public val hash: String,
  public val name: String,
  public val cdnUrls: List<String>,
) : Serializable
