/*
 * One package diff: its URLs, size, BigInteger hash, upgrade version code and old-version hash.
 */
package dev.kiki.install.internal.model

import java.math.BigInteger

public class DiffDownloadInfo(
  public val urls: List<String>,
  public val size: Long,
  public val hash: BigInteger,
  public val upgradeVersionCode: Long,
  public val oldVersionHash: String,
)
