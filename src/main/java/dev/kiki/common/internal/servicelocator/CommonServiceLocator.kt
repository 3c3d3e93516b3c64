/*
 * Builds the shared services on each initialize call and stores each under its class's fully
 * qualified name, for readers to cast back on lookup. Order matters: the settings source feeds two
 * local sources, and the manifest reader supplies the Retrofit base URL. Retrofit yields the
 * UpdateService, and both repositories take these same instances. Calling initialize again
 * replaces each of these entries and swaps in a fresh view model store.
 */
package dev.kiki.common.internal.servicelocator

import android.content.Context
import dev.kiki.common.internal.data.local.SettingLocalDataSource
import dev.kiki.common.internal.datasource.AppInfoDataSource
import dev.kiki.common.internal.datasource.SettingsSharedDataSource
import dev.kiki.common.internal.helper.AppViewModelStoreOwner
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.source.InstallSourceProvider
import dev.kiki.common.internal.update.ConfigRepository
import dev.kiki.common.internal.update.UpdateInfoRepository
import dev.kiki.common.internal.update.UpdateService
import dev.kiki.common.internal.update.datasource.ApplicationStatusLocalDataSource
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The services every SDK shares. Each step reads entries that an earlier step put in the map.
 */
internal object CommonServiceLocator : ServiceLocator {
    /**
     * Values are typed Any?, so readers cast them, as UpdateActivity does for
     * AppViewModelStoreOwner.
     */
    override val servicesMap = HashMap<String, Any?>()

    override fun initialize(context: Context) {
        servicesMap[Context::class.java.name] = context
        // One GlobalDispatchers with the default IO and main dispatchers, shared by both
        // repositories.
        val globalDispatchers = GlobalDispatchers()
        servicesMap[GlobalDispatchers::class.java.name] = globalDispatchers

        val settings = SettingsSharedDataSource(context)
        servicesMap[SettingsSharedDataSource::class.java.name] = settings
        servicesMap[SettingLocalDataSource::class.java.name] = SettingLocalDataSource(settings)
        servicesMap[ApplicationStatusLocalDataSource::class.java.name] =
            ApplicationStatusLocalDataSource(settings)

        // Read for the base URL below. When the manifest lacks it, getBaseUrl throws and
        // initialize stops with only the entries above stored. A value without a trailing slash
        // gets one appended.
        val appInfoDataSource = AppInfoDataSource(context)
        servicesMap[AppInfoDataSource::class.java.name] = appInfoDataSource
        val installSourceProvider = InstallSourceProvider(context)
        servicesMap[InstallSourceProvider::class.java.name] = installSourceProvider

        // The base URL is the host app's setting, never one fixed here.
        val retrofit = Retrofit.Builder()
            .baseUrl(appInfoDataSource.getBaseUrl())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        servicesMap[Retrofit::class.java.name] = retrofit
        // retrofit.create makes the UpdateService implementation from its interface; both
        // repositories get this one instance.
        val updateService = retrofit.create(UpdateService::class.java)
        servicesMap[UpdateService::class.java.name] = updateService

        servicesMap[ConfigRepository::class.java.name] = ConfigRepository(
            context = context,
            updateService = updateService,
            appInfoDataSource = appInfoDataSource,
            settingsSharedDataSource = settings,
            globalDispatchers = globalDispatchers,
        )
        servicesMap[UpdateInfoRepository::class.java.name] = UpdateInfoRepository(
            context = context,
            updateService = updateService,
            appInfoDataSource = appInfoDataSource,
            installSourceProvider = installSourceProvider,
            globalDispatchers = globalDispatchers,
        )

        // A new initialization starts with a new store; the view models of the old one are
        // cleared so that none keeps working with replaced services.
        (servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner?)
            ?.getViewModelStore()?.clear()
        servicesMap[AppViewModelStoreOwner::class.java.name] = AppViewModelStoreOwner()
    }
}
