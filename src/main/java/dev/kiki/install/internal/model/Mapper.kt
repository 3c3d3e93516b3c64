/*
 * Extension functions that copy name and hash from the split and OBB models into their request
 * DTOs.
 */
package dev.kiki.install.internal.model

import dev.kiki.install.internal.request.ObbInfoDto
import dev.kiki.install.internal.request.SplitInfoDto

internal fun SplitInfo.toSplitDto() = SplitInfoDto(
  name = name,
  hash = hash,
)
internal fun ObbInfo.toObbInfoDto() = ObbInfoDto(
  name = name,
  hash = hash
)
