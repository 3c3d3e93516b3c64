/*
 * Name and hash of an OBB file, mapped to ObbInfoDto.
 */
package dev.kiki.install.internal.model

public class ObbInfo(
  public val name: String,
  public val hash: String,
)
