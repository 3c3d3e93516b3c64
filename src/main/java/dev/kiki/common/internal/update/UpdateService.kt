package dev.kiki.common.internal.update

import dev.kiki.common.internal.update.request.SdkConfigRequestDto
import dev.kiki.common.internal.update.request.UpdateInfoRequestDto
import dev.kiki.common.internal.update.response.SdkConfigResponseDto
import dev.kiki.common.internal.update.response.UpdateInfoResponseDto
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The update server's calls, relative to the base URL the host app sets.
 */
internal interface UpdateService {

    @POST("update-info/")
    suspend fun getUpdateInfo(@Body request: UpdateInfoRequestDto): UpdateInfoResponseDto

    @POST("sdk-config/")
    suspend fun getSdkConfig(@Body request: SdkConfigRequestDto): SdkConfigResponseDto
}
