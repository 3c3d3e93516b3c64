/*
 * Drives a session-based package installation from start and cancel commands. A create command
 * carries a serialized download model and starts the installation through the install repository;
 * a cancel command clears it. Once the repository calls back, the service collects the state
 * repository's flow on the IO dispatcher and hands each state to the main thread. There,
 * confirmation requests and results go to InstallViewModel, and OBB setup goes to ObbViewModel.
 * Dependencies are looked up lazily in the service locator map, and a finished state stops the
 * service.
 */
package dev.kiki.install.internal.installer.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dev.kiki.common.internal.helper.AppViewModelStoreOwner
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.install.internal.helper.launchInstallService
import dev.kiki.install.internal.installer.action.InstallServiceAction
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiInstallStateRepository
import dev.kiki.install.internal.installer.viewmodel.InstallViewModel
import dev.kiki.install.internal.installer.viewmodel.ObbViewModel
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InstallService : LifecycleService() {
    /**
     * Each lookup runs on first access, so the key must already be registered in the locator map;
     * otherwise the non-null cast throws.
     */
    private val stateRepository: SaiInstallStateRepository by lazy {
        InstallServiceLocator.servicesMap[SaiInstallStateRepository::class.java.name] as SaiInstallStateRepository
    }
    private val installRepository: SaiInstallRepository by lazy {
        InstallServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }
    private val dispatchers: GlobalDispatchers by lazy {
        InstallServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
    }
    private val viewModelStoreOwner: AppViewModelStoreOwner by lazy {
        InstallServiceLocator.servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner
    }
    private val viewModelFactory: ViewModelProvider.Factory by lazy {
        ViewModelProvider.NewInstanceFactory()
    }
    /**
     * Both view models come from the shared app-level store owner rather than the service, so they
     * outlive the service and are the instances other holders of that owner get for the same
     * class.
     */
    private val installViewModel: InstallViewModel by lazy {
        ViewModelProvider(viewModelStoreOwner, viewModelFactory)[InstallViewModel::class.java]
    }
    private val obbViewModel: ObbViewModel by lazy {
        ViewModelProvider(viewModelStoreOwner, viewModelFactory)[ObbViewModel::class.java]
    }

    /**
     * Keeps only the text after the last dot, e.g. "a.b.CREATE" becomes "CREATE"; a string without
     * a dot is returned whole, and a null action stays null and matches no branch.
     */
    private fun extractAction(intentAction: String?) = intentAction?.substringAfterLast(".")

    private fun startInstallation(appDownloadModel: AppDownloaderModel) {
        // Observation starts only when the repository invokes this callback, using the model it
        // passes back.
        installRepository.startInstallation(appDownloadModel) {
            observeInstallationState(it)
        }
    }

    private fun cancelInstallation() {
        installRepository.clearInstallation()
    }

    private fun observeInstallationState(appDownloadModel: AppDownloaderModel) {
        // The flow is read once, when observation begins; if it is still null, the repository is
        // told that listening failed and no state is dispatched.
        val stateFlow = stateRepository.stateFlow
        lifecycleScope.launch(dispatchers.IO) {
            if (stateFlow != null) {
                stateFlow.collect { installationState ->
                    withContext(dispatchers.main) {
                        dispatchInstallationState(installationState, appDownloadModel)
                    }
                }
            } else installRepository.onInstallationStateListenFailure()
        }
    }

    @MainThread
    private fun dispatchInstallationState(
        installationState: SaiInstallationState,
        appDownloadModel: AppDownloaderModel,
    ) {
        when (installationState) {
            is SaiInstallationState.UserConfirmPending -> {
                handleUserConfirmPending(installationState)
            }

            is SaiInstallationState.ObbInitialize -> {
                handleObbInitialize(appDownloadModel)
            }

            is SaiInstallationState.Finished -> handleFinished(installationState)

            // The other states need nothing from the service.
            else -> Unit
        }
    }

    private fun handleUserConfirmPending(userConfirmPending: SaiInstallationState.UserConfirmPending) {
        installViewModel.onUserConfirmPending(userConfirmPending.confirmationIntent)
    }

    private fun handleObbInitialize(appDownloadModel: AppDownloaderModel) {
        obbViewModel.onObbInitialized(appDownloadModel)
    }

    private fun handleFinished(finished: SaiInstallationState.Finished) {
        // Both branches stop the service, so a Finished state always ends this service run.
        if (finished.shouldUseLegacyInstall()) {
            installViewModel.onInstallFinishedWithChangeToLegacy()
            stopInstallService()
        } else {
            installViewModel.onPackageInstallationStatusChange(
                statusResult = finished.result.toAppInstallationStatus()
            )
            stopInstallService()
        }
    }

    private fun stopInstallService() {
        // Passing true also removes the foreground notification before the service stops itself.
        stopForeground(true)
        stopSelf()
    }

    companion object {
        private const val EXPORT_APP_MODEL_ARG_KEY = "app_model_key"

        /**
         * Yields null when the bundle is missing, the key is absent or the value is another type,
         * so a create command without a model is ignored.
         */
        private fun extractAppModel(bundle: Bundle?): AppDownloaderModel? =
            bundle?.getSerializable(EXPORT_APP_MODEL_ARG_KEY) as? AppDownloaderModel

        fun createInstallAction(
            context: Context,
            appDownloadModel: AppDownloaderModel,
        ) {
            launchInstallService(
                context = context,
                action = InstallServiceAction.CREATE_INSTALL_ACTION,
                extra = Bundle().apply {
                    // Stored under the same key that extractAppModel reads back in onStartCommand.
                    putSerializable(EXPORT_APP_MODEL_ARG_KEY, appDownloadModel)
                }
            )
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Actions other than create and cancel fall through and do nothing.
        when (extractAction(intent?.action)) {
            InstallServiceAction.CREATE_INSTALL_ACTION.actionName -> {
                extractAppModel(intent?.extras)?.let(::startInstallation)
            }

            InstallServiceAction.CANCEL_INSTALL_ACTION.actionName -> {
                cancelInstallation()
            }
        }

        // The system may restart a sticky service after killing it, with a null intent, which
        // matches no branch here.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels the state collectors so they stop dispatching into the view models once the
        // service is gone.
        lifecycleScope.cancel()
        super.onDestroy()
    }
}
