package dev.kiki.install.internal.installer.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.kiki.install.internal.InstallRepository
import dev.kiki.install.internal.alias.RequestCode
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.model.SaiInstallUserConfirmModel
import dev.kiki.install.internal.installer.service.InstallService
import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiInstallStateRepository
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.AppDownloadableEntity
import dev.kiki.install.internal.storage.DownloadableEntity
import dev.kiki.install.internal.ui.widget.action.EntityState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Installs a completed download and hands the installer's requests to the sheet. It lives in the
 * app-wide ViewModelStore of AppViewModelStoreOwner, where InstallService and the sheet's activity
 * both find this one instance; so it has no constructor arguments and reads its services from the
 * locator.
 */
internal class InstallViewModel : ViewModel() {
    // Services are looked up in the locator's map by their class name on first use.
    private val contextLazy = lazy {
        InstallServiceLocator.servicesMap[Context::class.java.name] as Context
    }
    private val updateStateUseCaseLazy = lazy {
        InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }
    private val installRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[InstallRepository::class.java.name] as InstallRepository
    }
    private val saiInstallRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
    }
    private val saiInstallStateRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[SaiInstallStateRepository::class.java.name] as SaiInstallStateRepository
    }
    private val context: Context by contextLazy
    private val updateStateUseCase: UpdateStateUseCase by updateStateUseCaseLazy
    private val installRepository: InstallRepository by installRepositoryLazy
    private val saiInstallRepository: SaiInstallRepository by saiInstallRepositoryLazy
    private val saiInstallStateRepository: SaiInstallStateRepository by saiInstallStateRepositoryLazy

    private val installPackageLiveData = SingleEventLiveData<DownloadableEntity>()

    /** The downloaded APK, to hand to the legacy installer. */
    val installPackageObservable: LiveData<DownloadableEntity> = installPackageLiveData

    private val confirmInstallLiveData = SingleEventLiveData<SaiInstallUserConfirmModel>()

    /** The system's confirmation of a session install, to start for a result. */
    val openConfirmInstallIntentForResult: LiveData<SaiInstallUserConfirmModel> = confirmInstallLiveData

    private var entityStateJob: Job? = null

    /**
     * From the first sheet on, a completed download is installed while a sheet observes this
     * model; a later sheet keeps the running collector.
     */
    fun onViewCreated() {
        if (entityStateJob?.isActive == true) return
        entityStateJob = viewModelScope.launch {
            updateStateUseCase.entityState.collect { state ->
                if (state == EntityState.DOWNLOAD_COMPLETED && installPackageLiveData.hasObservers()) {
                    // Launched apart, because the install emits into the flow collected here and an
                    // emit waits for every collector.
                    viewModelScope.launch { startInstall() }
                }
            }
        }
    }

    private suspend fun startInstall() {
        val appDownloadModel = installRepository.downloadInfo
        if (appDownloadModel == null) {
            updateStateUseCase.onInstallFailed(AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION.statusCode)
            return
        }
        updateStateUseCase.onInstallStarted()
        // The session repository behind the service decides between a session and the legacy
        // installer.
        InstallService.createInstallAction(context, appDownloadModel)
    }

    fun onPackageInstallationStatusChange(statusResult: AppInstallationStatus) {
        viewModelScope.launch {
            when (statusResult) {
                AppInstallationStatus.SUCCESS -> updateStateUseCase.onInstallFinished()
                AppInstallationStatus.CANCELLED -> updateStateUseCase.onInstallCanceled()
                else -> updateStateUseCase.onInstallFailed(failureStatusCode(statusResult))
            }
        }
    }

    /**
     * A finished session reports any installer failure as FAILURE; the failure it finished with
     * still holds the mapped status, whose code is preferred.
     */
    private fun failureStatusCode(statusResult: AppInstallationStatus): Int {
        val mappedCode = saiInstallStateRepository.failureStateData
        return if (mappedCode != AppInstallationStatus.UNKNOWN.statusCode) mappedCode else statusResult.statusCode
    }

    fun onInstallFinishedWithChangeToLegacy() {
        installPackageLiveData.postValue(AppDownloadableEntity())
    }

    fun onUserConfirmPending(confirmationIntent: Intent) {
        confirmInstallLiveData.postValue(
            SaiInstallUserConfirmModel(confirmationIntent, RequestCode.SAI_INSTALL_USER_CONFIRM)
        )
    }

    fun onInstallationUserConfirmationResult() {
        saiInstallRepository.onInstallationConfirmResultByUser()
    }
}

/**
 * Delivers each value once, to one observer, so that a sheet opened later does not replay a
 * request of this long-lived model.
 */
private class SingleEventLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { value ->
            if (pending.compareAndSet(true, false)) observer.onChanged(value)
        })
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }
}
