/*
 * Builds an update-info request from the host app's token, installed version code, certificate
 * fingerprints and install sources. It posts the request through UpdateService and wraps the reply
 * or the error in Either.
 */
package dev.kiki.common.internal.update

import android.content.Context
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.datasource.AppInfoDataSource
import dev.kiki.common.internal.extension.asNetworkException
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.common.internal.source.InstallSourceProvider
import dev.kiki.common.internal.update.request.UpdateInfoRequestDto
import dev.kiki.common.internal.update.response.UpdateInfoResponseDto
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext

/**
 * Asks the server about the host app's latest release.
 */
internal class UpdateInfoRepository(
    private val context: Context,
    private val updateService: UpdateService,
    private val appInfoDataSource: AppInfoDataSource,
    private val installSourceProvider: InstallSourceProvider,
    private val globalDispatchers: GlobalDispatchers,
) {
    /**
     * Runs on the IO dispatcher; any failure, an HTTP error included, comes back as a Failure.
     */
    suspend fun getUpdateInfo(sdkType: String): Either<UpdateInfoResponseDto> =
        withContext(globalDispatchers.IO) {
            try {
                // The request is built inside withContext, so the package manager and data source
                // reads also run on the IO dispatcher.
                Either.Success(updateService.getUpdateInfo(buildRequest(sdkType)))
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the caller stops the coroutine instead of turning
                // into a Failure.
                throw exception
            } catch (throwable: Throwable) {
                // Other errors go through asNetworkException before being wrapped.
                Either.Failure(throwable.asNetworkException())
            }
        }

    /**
     * properties and clientInfo are always sent as null, and signatures is null when no signing
     * certificate is reported.
     */
    private fun buildRequest(sdkType: String) = UpdateInfoRequestDto(
        properties = null,
        appToken = appInfoDataSource.getAppToken(),
        versionCode = PackageManager.getInstalledVersionCode(context),
        signatures = CodingUtils.getCertificateSHA1LastEightChars(context)?.toList(),
        clientInfo = null,
        installingPackageName = installSourceProvider.getInstallingPackageName(),
        initiatingPackageName = installSourceProvider.getInitiatingPackageName(),
        originatingPackageName = installSourceProvider.getOriginatingPackageName(),
        sdkType = sdkType,
    )
}
