/*
 * Name and hash of an app split, mapped to SplitInfoDto.
 */
package dev.kiki.install.internal.model

public class SplitInfo(
  public val name: String,
  public val hash: String
)
