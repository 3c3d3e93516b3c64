/*
 * Fetches download details for an app token and returns them as an Either. It first builds an
 * UpdateInfoRequestDto from the request properties in the service locator, the installed version
 * code, the certificate SHA1 tail, shared system info and the install-source package names. It
 * then posts that DTO through DownloadInfoService and maps the response to DownloadInfo.
 * fetchUpdateInfoRequest is internal too, but called alone it lets its exceptions propagate.
 */
package dev.kiki.install.internal.request

import android.content.Context
import dev.kiki.common.internal.data.dto.RequestProperties
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.extension.asNetworkException
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.common.internal.sharedsystem.SharedSystemInfoProvider
import dev.kiki.common.internal.source.InstallSourceProvider
import dev.kiki.common.internal.update.CodingUtils
import dev.kiki.common.internal.update.request.UpdateInfoRequestDto
import dev.kiki.install.internal.model.DownloadInfo
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import kotlinx.coroutines.withContext

internal class DownloadRemoteDataSource(
    private val context: Context,
    private val installSourceProvider: InstallSourceProvider,
    private val sdkType: String,
    private val downloadInfoService: DownloadInfoService,
    private val globalDispatchers: GlobalDispatchers,
    private val sharedSystemInfoProvider: SharedSystemInfoProvider,
) {
    /**
     * Runs on the IO dispatcher. Any exception from building the request, the call or the mapping
     * is returned as a Failure, never thrown.
     */
    internal suspend fun getDownloadInfo(appToken: String): Either<DownloadInfo> =
        withContext(globalDispatchers.IO) {
            // The explicit type argument lets the Either.Success result and the Either.Failure
            // from getOrElse share one type; without it the block would be inferred as Success
            // only.
            runCatching<Either<DownloadInfo>> {
                // Mapping runs inside the catch, so a diff hash that is not a valid number in
                // RADIX_BIG_INTEGER makes toBigInteger throw NumberFormatException, which becomes
                // a Failure.
                Either.Success(
                    downloadInfoService
                        .getAppDownloadInfo(
                            updateInfoRequestDto = fetchUpdateInfoRequest(
                                appToken = appToken,
                                sdkType = sdkType,
                            ),
                        )
                        .toDownloadInfo(),
                )
            }.getOrElse { exception -> Either.Failure(exception.asNetworkException()) }
        }

    /**
     * The sdkType parameter shadows the constructor field of the same name; getDownloadInfo passes
     * that field through unchanged.
     */
    internal suspend fun fetchUpdateInfoRequest(
        appToken: String,
        sdkType: String,
    ): UpdateInfoRequestDto {
        // This suspending call runs before the service-locator lookup, so if it fails the cast is
        // never reached.
        val sharedSystemInfo = sharedSystemInfoProvider.getSharedSystemInfo()
        // The cast throws if RequestProperties is not registered under its class name; through
        // getDownloadInfo that becomes a Failure.
        val requestProperties: RequestProperties =
            InstallServiceLocator.servicesMap[RequestProperties::class.java.name] as RequestProperties

        // Arguments are positional, so their order must match the UpdateInfoRequestDto constructor
        // exactly.
        return UpdateInfoRequestDto(
            requestProperties,
            appToken,
            PackageManager.getInstalledVersionCode(context),
            CodingUtils.getCertificateSHA1LastEightChars(context)?.toList(),
            sharedSystemInfo.toUpdateClientInfoRequestDto(),
            installSourceProvider.getInstallingPackageName(),
            installSourceProvider.getInitiatingPackageName(),
            installSourceProvider.getOriginatingPackageName(),
            sdkType,
        )
    }
}
