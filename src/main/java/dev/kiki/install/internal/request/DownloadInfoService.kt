/*
 * Retrofit declaration of a suspending POST to download-update/ that sends the update-info request
 * as its body and returns download info.
 */
package dev.kiki.install.internal.request

import dev.kiki.common.internal.update.request.UpdateInfoRequestDto
import dev.kiki.install.internal.download.response.DownloadInfoResponseDto
import retrofit2.http.Body
import retrofit2.http.POST

internal interface DownloadInfoService {

    @POST("download-update/")
    suspend fun getAppDownloadInfo(
        @Body updateInfoRequestDto: UpdateInfoRequestDto,
    ): DownloadInfoResponseDto
}
