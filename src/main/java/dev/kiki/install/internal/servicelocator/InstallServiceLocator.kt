/*
 * Builds the install module's object graph by storing one instance per service in a map keyed by
 * each class's fully qualified name. The initialize method calls the register steps in a fixed
 * order, and each step reads what earlier steps stored. CommonServiceLocator is passed to
 * initAndPutInMap first. Keys such as GlobalDispatchers, Retrofit, ConfigRepository and
 * SettingsSharedDataSource are read here but stored by no register method in this object, so they
 * must already be in the map when the steps run. Each lookup is a hard cast, so a missing or
 * wrongly typed entry throws during initialization.
 */
package dev.kiki.install.internal.servicelocator

import android.app.Application
import android.content.Context
import android.os.Build
import dev.kiki.common.internal.data.dto.RequestProperties
import dev.kiki.common.internal.data.entity.DeviceInfoGenerator
import dev.kiki.common.internal.data.local.SettingLocalDataSource
import dev.kiki.common.internal.datasource.AppInfoDataSource
import dev.kiki.common.internal.datasource.SettingsSharedDataSource
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.helper.PackageManager
import dev.kiki.common.internal.servicelocator.CommonServiceLocator
import dev.kiki.common.internal.servicelocator.ServiceLocator
import dev.kiki.common.internal.sharedsystem.NativeLibraryFinder
import dev.kiki.common.internal.sharedsystem.SharedFeatureProvider
import dev.kiki.common.internal.sharedsystem.SharedLibraryInfoProvider
import dev.kiki.common.internal.sharedsystem.SharedSystemInfoProvider
import dev.kiki.common.internal.source.InstallSourceProvider
import dev.kiki.common.internal.update.ConfigRepository
import dev.kiki.common.internal.update.datasource.ApplicationStatusLocalDataSource
import dev.kiki.install.BuildConfig
import dev.kiki.install.internal.InstallRepository
import dev.kiki.install.internal.download.Downloader
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.obb.ObbFileDataSource
import dev.kiki.install.internal.installer.obb.ObbRepository
import dev.kiki.install.internal.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallFileDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallLocalDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.install.internal.installer.sessionapiinstall.progress.PackageInstallerHelper
import dev.kiki.install.internal.installer.sessionapiinstall.progress.SaiInstallProgressDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.progress.SaiProgressRepository
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiInstallStateDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiInstallStateRepository
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiSessionStateDataSource
import dev.kiki.install.internal.request.DownloadInfoService
import dev.kiki.install.internal.request.DownloadRemoteDataSource
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import dev.kiki.install.internal.storage.fecade.StorageManager
import retrofit2.Retrofit
import java.util.Locale

/**
 * Singleton locator, so every caller in the process sees the same map and the same instances once
 * initialize has run.
 */
object InstallServiceLocator : ServiceLocator {
    /**
     * Keys come from Class.name, so each class holds at most one instance, and a second
     * registration under the same key replaces the first.
     */
    override val servicesMap = HashMap<String, Any?>()
    /**
     * Read once when the object is initialized and passed unchanged to DownloadRemoteDataSource.
     */
    val sdkType = BuildConfig.SDK_TYPE
    /**
     * The same object is stored under both the Context and Application keys, so code that casts
     * the Application entry expects initialize to receive an Application.
     */
    private fun registerContexts(context: Context) {
        servicesMap[Context::class.java.name] = context
        servicesMap[Application::class.java.name] = context
    }

    /**
     * Needs the Context entry from registerContexts.
     */
    private fun registerStorageManager() {
        servicesMap[StorageManager::class.java.name] = StorageManager(
            context = servicesMap[Context::class.java.name] as Context
        )
    }

    /**
     * Reads InstallSourceProvider, DownloadInfoService, GlobalDispatchers and
     * SharedSystemInfoProvider. That is why initialize calls this only after
     * registerSharedProviders and registerDownloadInfoService.
     */
    private fun registerDownloadRemoteDataSource() {
        servicesMap[DownloadRemoteDataSource::class.java.name] = DownloadRemoteDataSource(
            context = servicesMap[Context::class.java.name] as Context,
            installSourceProvider = servicesMap[InstallSourceProvider::class.java.name] as InstallSourceProvider,
            sdkType = sdkType,
            downloadInfoService = servicesMap[DownloadInfoService::class.java.name] as DownloadInfoService,
            globalDispatchers = servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers,
            sharedSystemInfoProvider = servicesMap[SharedSystemInfoProvider::class.java.name] as SharedSystemInfoProvider
        )
    }

    /**
     * DownloadFileSystemHelper takes the StorageManager stored by registerStorageManager, so that
     * step must run first.
     */
    private fun registerDownloadFileServices() {
        val context = servicesMap[Context::class.java.name] as Context
        val storageManager = servicesMap[StorageManager::class.java.name] as StorageManager

        servicesMap[DownloadFileSystemHelper::class.java.name] = DownloadFileSystemHelper(
            context = context,
            storageManager = storageManager,
            globalDispatchers = servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
        )
        // Reads the context from the map again instead of reusing the local value; both are the
        // same entry.
        servicesMap[Downloader::class.java.name] = Downloader(
            context = servicesMap[Context::class.java.name] as Context
        )
    }

    /**
     * Depends on the DownloadFileSystemHelper registered just before this step in initialize.
     */
    private fun registerObbServices() {
        val context = servicesMap[Context::class.java.name] as Context
        val globalDispatchers = servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
        val downloadFileSystemHelper =
            servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper

        servicesMap[ObbFileDataSource::class.java.name] = ObbFileDataSource(
            context = context, globalDispatchers = globalDispatchers,
            downloadFileSystemHelper = downloadFileSystemHelper
        )
        // Takes the ObbFileDataSource stored on the previous line, so this repository shares one
        // instance with the progress repository and the main install repository.
        servicesMap[ObbRepository::class.java.name] = ObbRepository(
            dataSource = servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource
        )
    }

    /**
     * A single SaiInstallModelHolder is created first and passed to the helper, progress, state,
     * session and main repository objects, so they all read and write one shared model.
     */
    private fun registerSaiInstallServices() {
        servicesMap[SaiInstallModelHolder::class.java.name] = SaiInstallModelHolder()
        // PackageInstallerHelper is registered only on Lollipop (API 21) and later; on older
        // devices its key is never stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            servicesMap[PackageInstallerHelper::class.java.name] = PackageInstallerHelper(
                context = servicesMap[Context::class.java.name] as Context,
                modelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
            )
        }

        val context = servicesMap[Context::class.java.name] as Context
        val modelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
        // The nullable cast yields null when the key is absent instead of throwing. On an API 19
        // device, for example, SaiInstallProgressDataSource receives null here.
        val packageInstallerHelper = servicesMap[PackageInstallerHelper::class.java.name] as PackageInstallerHelper?

        // Progress components
        servicesMap[SaiInstallProgressDataSource::class.java.name] = SaiInstallProgressDataSource(
            context = context,
            modelHolder = modelHolder,
            packageInstallerHelper = packageInstallerHelper
        )

        // Needs the ObbFileDataSource from registerObbServices, which is why initialize calls that
        // step before this one.
        servicesMap[SaiProgressRepository::class.java.name] = SaiProgressRepository(
            progressDataSource = servicesMap[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource,
            modelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder,
            obbFileDataSource = servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource
        )

        // State components
        servicesMap[SaiInstallStateDataSource::class.java.name] = SaiInstallStateDataSource(
            saiInstallModelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder,
        )
        // The repository and the state data source are given the same model holder instance, so
        // state written through one is visible to the other.
        servicesMap[SaiInstallStateRepository::class.java.name] = SaiInstallStateRepository(
            saiInstallModelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder,
            saiInstallStateDataSource = servicesMap[SaiInstallStateDataSource::class.java.name] as SaiInstallStateDataSource
        )

        // Session components
        servicesMap[PackageInstallerSessionUtils::class.java.name] = PackageInstallerSessionUtils(
            context = servicesMap[Context::class.java.name] as Context
        )
        // PackageInstallerSessionUtils must be stored on the lines above before this lookup.
        servicesMap[SaiSessionStateDataSource::class.java.name] = SaiSessionStateDataSource(
            packageInstallerSessionUtils = servicesMap[PackageInstallerSessionUtils::class.java.name] as PackageInstallerSessionUtils,
            context = servicesMap[Context::class.java.name] as Context,
            saiInstallModelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder
        )

        // File components
        servicesMap[SaiInstallFileDataSource::class.java.name] = SaiInstallFileDataSource(
            downloadFileSystemHelper = servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
        )

        // Data components
        servicesMap[SaiInstallLocalDataSource::class.java.name] = SaiInstallLocalDataSource(
            sharedDataSource = servicesMap[SettingsSharedDataSource::class.java.name] as SettingsSharedDataSource
        )

        // Main repository (depends on all others)
        servicesMap[SaiInstallRepository::class.java.name] = SaiInstallRepository(
            context = servicesMap[Context::class.java.name] as Context,
            obbFileDataSource = servicesMap[ObbFileDataSource::class.java.name] as ObbFileDataSource,
            saiInstallProgressDataSource = servicesMap[SaiInstallProgressDataSource::class.java.name] as SaiInstallProgressDataSource,
            saiInstallStateDataSource = servicesMap[SaiInstallStateDataSource::class.java.name] as SaiInstallStateDataSource,
            saiInstallFileDataSource = servicesMap[SaiInstallFileDataSource::class.java.name] as SaiInstallFileDataSource,
            saiInstallModelHolder = servicesMap[SaiInstallModelHolder::class.java.name] as SaiInstallModelHolder,
            globalDispatchers = servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers,
            packageInstallerSessionUtils = servicesMap[PackageInstallerSessionUtils::class.java.name] as PackageInstallerSessionUtils,
            saiSessionStateDataSource = servicesMap[SaiSessionStateDataSource::class.java.name] as SaiSessionStateDataSource,
            saiInstallLocalDataSource = servicesMap[SaiInstallLocalDataSource::class.java.name] as SaiInstallLocalDataSource
        )
    }

    /**
     * Has no dependencies; it only has to run before registerInstallRepository reads it.
     */
    private fun registerUpdateStateUseCase() {
        servicesMap[UpdateStateUseCase::class.java.name] = UpdateStateUseCase()
    }

    /**
     * Pulls outputs from nearly every earlier step plus ApplicationStatusLocalDataSource and
     * AppInfoDataSource, which are not registered in this object. It must therefore follow
     * registerDownloadRemoteDataSource and registerUpdateStateUseCase.
     */
    private fun registerInstallRepository() {
        servicesMap[InstallRepository::class.java.name] = InstallRepository(
            context = servicesMap[Context::class.java.name] as Context,
            remoteDataSource = servicesMap[DownloadRemoteDataSource::class.java.name] as DownloadRemoteDataSource,
            fileSystemHelper = servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper,
            updateStateUseCase = servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase,
            applicationStatusLocalDataSource = servicesMap[ApplicationStatusLocalDataSource::class.java.name] as ApplicationStatusLocalDataSource,
            storageManager = servicesMap[StorageManager::class.java.name] as StorageManager,
            downloader = servicesMap[Downloader::class.java.name] as Downloader,
            appInfoDataSource = servicesMap[AppInfoDataSource::class.java.name] as AppInfoDataSource,
        )
    }

    /**
     * The order inside this method is required: NativeLibraryFinder before
     * SharedLibraryInfoProvider, and both providers before SharedSystemInfoProvider.
     */
    private fun registerSharedProviders() {
        servicesMap[SharedFeatureProvider::class.java.name] = SharedFeatureProvider(
            context = servicesMap[Context::class.java.name] as Context
        )

        // NativeLibraryFinder (for library detection)
        servicesMap[NativeLibraryFinder::class.java.name] = NativeLibraryFinder(
            globalDispatchers = servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
        )

        // SharedLibraryInfoProvider (requires NativeLibraryFinder)
        servicesMap[SharedLibraryInfoProvider::class.java.name] = SharedLibraryInfoProvider(
            context = servicesMap[Context::class.java.name] as Context,
            nativeLibraryFinder = servicesMap[NativeLibraryFinder::class.java.name] as NativeLibraryFinder
        )

        // SharedSystemInfoProvider (requires both feature and library providers)
        servicesMap[SharedSystemInfoProvider::class.java.name] = SharedSystemInfoProvider(
            sharedFeatureProvider = servicesMap[SharedFeatureProvider::class.java.name] as SharedFeatureProvider,
            sharedLibraryInfoProvider = servicesMap[SharedLibraryInfoProvider::class.java.name] as SharedLibraryInfoProvider
        )
    }

    /**
     * Retrofit's create returns a generated implementation of the DownloadInfoService interface
     * built on the shared Retrofit instance.
     */
    private fun registerDownloadInfoService() {
        val retrofit = servicesMap[Retrofit::class.java.name] as Retrofit
        servicesMap[DownloadInfoService::class.java.name] = retrofit.create(DownloadInfoService::class.java)
    }

    /**
     * Builds a snapshot of request metadata at the moment it runs. A later locale or client ID
     * change is not seen until this runs again.
     */
    private fun registerRequestProperties() {
        val clientId = (servicesMap[SettingLocalDataSource::class.java.name] as SettingLocalDataSource).getClientId()
        val configRepository = servicesMap[ConfigRepository::class.java.name] as ConfigRepository
        // This PackageManager is the module's own helper, not Android's, and reads the installed
        // version code through the context.
        val verCode = PackageManager.getInstalledVersionCode(servicesMap[Context::class.java.name] as Context)
        val sdk = Build.VERSION.SDK_INT
        // Only the language part is kept; a preferred locale of en-US yields "en".
        val config = configRepository.getPreferredLocale().language
        // The device default language, kept separately from the configured preference above so
        // both can be sent.
        val locale = Locale.getDefault().language
        servicesMap[RequestProperties::class.java.name] = RequestProperties(
            clientId = clientId, verCode = verCode,
            sdk = sdk, sdkVersion = BuildConfig.SDK_VERSION,
            config = config, locale = locale,
            deviceInfo = DeviceInfoGenerator.getDeviceInfo()
        )
    }

    /**
     * The order below follows the dependencies. Storage comes before file services, file services
     * before OBB, and OBB before the session-install services. Shared providers and the Retrofit
     * service come before the remote data source, which in turn comes before the install
     * repository.
     */
    override fun initialize(context: Context) {
        registerContexts(context)
        // Must come right after the context is registered and before any step that reads
        // GlobalDispatchers, Retrofit, SettingsSharedDataSource or the other entries not stored
        // here.
        initAndPutInMap(
            locator = CommonServiceLocator,
            context = context
        )
        registerStorageManager()
        registerDownloadFileServices()
        registerObbServices()
        // Placed after registerObbServices because SaiProgressRepository and SaiInstallRepository
        // cast the ObbFileDataSource entry.
        registerSaiInstallServices()
        registerUpdateStateUseCase()
        registerSharedProviders()
        registerDownloadInfoService()
        // Runs only after both its inputs, SharedSystemInfoProvider and DownloadInfoService,
        // exist.
        registerDownloadRemoteDataSource()
        registerInstallRepository()
        // Last in the sequence; nothing registered in this object reads RequestProperties, so
        // moving it earlier would not break these steps as long as its inputs exist.
        registerRequestProperties()

    }
}
