package dev.kiki.common.internal.update

import android.content.Context
import dev.kiki.common.internal.datasource.AppInfoDataSource
import dev.kiki.common.internal.datasource.SettingsSharedDataSource
import dev.kiki.common.internal.extension.asNetworkException
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.locale.LocaleManager
import dev.kiki.common.internal.update.request.SdkConfigRequestDto
import dev.kiki.common.internal.util.logging.Logger
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The SDK config the server gives the host app. It is fetched once a process and kept in the
 * settings, so the last known values are there from the start of the next process.
 */
internal class ConfigRepository(
    private val context: Context,
    private val updateService: UpdateService,
    private val appInfoDataSource: AppInfoDataSource,
    private val settingsSharedDataSource: SettingsSharedDataSource,
    private val globalDispatchers: GlobalDispatchers,
) {
    private val fetchLock = Mutex()

    @Volatile
    private var isFetched = false

    /**
     * The kept share link; empty until a config has been fetched.
     */
    val shareLink: String
        get() = settingsSharedDataSource.get(KEY_SHARE_LINK, "")

    /**
     * Fetches the config unless this process already has. A failure is logged and the next call
     * tries again.
     */
    suspend fun getSdkConfigIfNeeded() {
        fetchLock.withLock {
            if (isFetched) return
            try {
                val config = withContext(globalDispatchers.IO) {
                    updateService.getSdkConfig(
                        SdkConfigRequestDto(
                            packageName = context.packageName,
                            appToken = appInfoDataSource.getAppToken(),
                        ),
                    )
                }
                settingsSharedDataSource.put(KEY_SHARE_LINK, config.shareLink)
                isFetched = true
            } catch (exception: CancellationException) {
                throw exception
            } catch (throwable: Throwable) {
                Logger.e(throwable.asNetworkException())
            }
        }
    }

    /**
     * The locale the host app set for the SDK, or the context's locale when it set none.
     */
    fun getPreferredLocale(): Locale = LocaleManager.getLocale(context)

    private companion object {
        const val KEY_SHARE_LINK = "sdk_config_share_link"
    }
}
