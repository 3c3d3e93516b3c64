/*
 * Copies the server's release fields into the public UpdateInfo, dropping callToActionTitle, which
 * the response also carries.
 */
package dev.kiki.common.internal.update.mapper

import dev.kiki.common.UpdateInfo
import dev.kiki.common.internal.update.response.UpdateInfoResponseDto

internal fun UpdateInfoResponseDto.toUpdateInfo() = UpdateInfo(
    versionCode = versionCode,
    versionName = versionName,
    releaseNote = releaseNote,
    isForceUpdate = isForceUpdate,
)
