/*
 * A process-wide singleton that runs app updates: it pulls its repositories, state use case and
 * Context lazily from the service locator map, and its init block starts a config fetch, two
 * collectors, old-file cleanup and a locale update. Callers either fetch update info through a
 * callback or start the flow, which opens the install screen or, with UI hidden, starts the update
 * directly. The collectors turn entity states and download progress into calls on registered
 * listeners, always under one lock. Cancelling clears every running job on the shared scope and
 * then restarts both collectors.
 */
package dev.kiki.install

import android.app.Activity
import android.content.Context
import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback
import dev.kiki.common.internal.actionlog.Analytics
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.extension.locale
import dev.kiki.common.internal.locale.LocaleManager
import dev.kiki.common.internal.update.ConfigRepository
import dev.kiki.common.internal.update.UpdateInfoRepository
import dev.kiki.common.internal.update.mapper.toUpdateInfo
import dev.kiki.install.internal.InstallEvent
import dev.kiki.install.internal.InstallRepository
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.ui.InstallUiActivity
import dev.kiki.install.internal.ui.widget.action.EntityState
import dev.kiki.install.model.UpdateInfoResult
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

object AppInstallManager : InstallManager {

    /**
     * Every add, remove and iteration of this list happens inside synchronized(lock).
     */
    private val listeners = mutableListOf<UpdateStateListener>()

    /**
     * The lookup runs on first read. The unchecked cast throws if the locator has no entry under
     * this class name or holds another type there.
     */
    private val installRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[InstallRepository::class.java.name] as InstallRepository
    }
    internal val installRepository: InstallRepository by installRepositoryLazy

    private val updateInfoRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[UpdateInfoRepository::class.java.name] as UpdateInfoRepository
    }
    internal val updateInfoRepository: UpdateInfoRepository by updateInfoRepositoryLazy

    private val configRepositoryLazy = lazy {
        InstallServiceLocator.servicesMap[ConfigRepository::class.java.name] as ConfigRepository
    }
    internal val configRepository: ConfigRepository by configRepositoryLazy

    /**
     * Guards only the listeners list. Lazy initialisation has its own synchronisation.
     */
    private val lock = Any()

    private val updateStateUseCaseLazy = lazy {
        InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }
    internal val updateStateUseCase by updateStateUseCaseLazy

    /**
     * The stored Context may or may not be an Activity, so each entry point checks isFinishing
     * through a safe cast.
     */
    private val contextLazy = lazy {
        InstallServiceLocator.servicesMap[Context::class.java.name] as Context
    }
    internal val context: Context by contextLazy

    /**
     * Each call logs an analytics event.
     */
    override fun getShareLink(): String {
        Analytics.log(InstallEvent.GetShareLinkCalled)
        return configRepository.shareLink
    }

    /**
     * Stops installIfDownloadCompleted from opening the install screen again. The entity-state
     * collector clears it on every state other than INSTALLING.
     */
    private val installHasStarted = AtomicBoolean(false)
    /**
     * MainScope runs its children on the main dispatcher under a supervisor job, so one failing
     * child does not cancel the others. This scope is never cancelled as a whole.
     */
    private val externalScope: CoroutineScope = MainScope()

    /**
     * Runs on first use of the object. installRepository and context are read synchronously here,
     * so the locator must already hold them. The other services are read later, inside launched
     * coroutines.
     */
    init {
        // fetch the SDK config if needed
        fetchSdkConfig()

        // listen on install internal state and notify listeners if needed.
        observeEntityStatus()

        // listen on progress info and notify listeners if needed.
        observeProgress()

        // check if old file need to be deleted.
        installRepository.checkOldFileNeedToBeDeleted()

        // set the locale of the context.
        setLocale(context.locale)
    }

    /**
     * The builder is passed to the caller before the request starts, so its success and failure
     * handlers are set before a result can arrive. The result is delivered later on the main
     * dispatcher.
     */
    override fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit) {
        val infoCallback = UpdateInfoCallback()
        callback(infoCallback)
        externalScope.launch {
            when (val response = updateInfoRepository.getUpdateInfo(InstallServiceLocator.sdkType)) {
                is Either.Success -> {
                    infoCallback.getInfoSucceed(response.value.toUpdateInfo())
                }
                is Either.Failure -> {
                    infoCallback.getInfoFailed(response.error)
                }
            }
        }
    }

    override fun startUpdateFlow(updateInfo: UpdateInfo, shouldHideUi: Boolean?) {
        // A finishing Activity makes the call a no-op, with no analytics event.
        if ((context as? Activity)?.isFinishing == true) return

        if (shouldHideUi == true) {
            Analytics.log(InstallEvent.StartFlowWithoutUiCalled)
            // If no update is available, nothing runs and no listener is told.
            if (updateInfo.isUpdateAvailable(context)) {
                externalScope.launch {
                    installRepository.startUpdate()
                }
            }
        } else {
            Analytics.log(InstallEvent.StartFlowWithUiCalled)
            // This branch runs only when shouldHideUi is false or null, so the value passed is
            // always false.
            context.startActivity(InstallUiActivity.getIntent(context, shouldHideUi ?: false))
        }
    }

    override fun startUpdateFlow(updateInfo: UpdateInfo) {
        startUpdateFlow(updateInfo, false)
    }

    /**
     * Unlike the overload that takes UpdateInfo, the hidden path fetches the info itself and
     * reports that result to listeners through onGetUpdateInfo.
     */
    override fun startUpdateFlow(shouldHideUi: Boolean?) {
        if (shouldHideUi == true) {
            Analytics.log(InstallEvent.StartFlowWithoutUiCalled)
            checkUpdateInfo { callback ->
                callback.onSuccess { updateInfo ->
                    if ((context as? Activity)?.isFinishing == true) return@onSuccess
                    
                    notifyListeners {
                        it.onGetUpdateInfo(UpdateInfoResult.Success(updateInfo))
                    }

                    if (updateInfo.isUpdateAvailable(context)) {
                        externalScope.launch {
                            installRepository.startUpdate()
                        }
                    }
                }
                // A failed fetch is only reported to listeners. No update is started.
                callback.onFailed { throwable ->
                    notifyListeners {
                        it.onGetUpdateInfo(UpdateInfoResult.Failure(throwable))
                    }
                }
            }
        } else {
            // The visible path opens the screen without update info, so the screen gets its own
            // data.
            if ((context as? Activity)?.isFinishing == true) return
            Analytics.log(InstallEvent.StartFlowWithUiCalled)
            context.startActivity(InstallUiActivity.getIntent(context))
        }
    }

    override fun startUpdateFlow() {
        startUpdateFlow(false)
    }

    override fun registerListener(updateStateListener: UpdateStateListener) {
        synchronized(lock) {
            listeners.add(updateStateListener)
        }
    }

    override fun unregisterListener(updateStateListener: UpdateStateListener) {
        synchronized(lock) {
            listeners.remove(updateStateListener)
        }
    }

    /**
     * Cancels the running jobs but not the scope, which this object keeps for the life of the
     * process; the state and progress collectors started in init are started again.
     */
    override fun cancelUpdateFlow() {
        // This also cancels the two collectors, along with any pending fetch, update, config or
        // locale job. That is why the collectors are launched again right after.
        externalScope.coroutineContext.cancelChildren()
        observeEntityStatus()
        observeProgress()
        notifyListeners {
            it.onUpdateStatusChanged(UpdateStatus.CANCELED)
        }
    }

    override fun installIfDownloadCompleted(updateInfo: UpdateInfo) {
        if ((context as? Activity)?.isFinishing == true) return
        // Example: two calls before any state change leave the flag true, so only the first opens
        // the screen.
        if (installHasStarted.get()) return
        installHasStarted.set(true)
        Analytics.log(InstallEvent.StartInstallIfDownloadCompleted)
        context.startActivity(InstallUiActivity.getIntent(context, shouldHideUi = true))
    }

    override fun setLocale(newLocale: Locale) {
        // Launched rather than run inline, so the analytics event and the locale change happen
        // after the caller returns.
        externalScope.launch {
            Analytics.log(InstallEvent.SetLocaleCalled(newLocale))
            LocaleManager.updateLocale(newLocale)
        }
    }

    private fun fetchSdkConfig() {
        externalScope.launch {
            configRepository.getSdkConfigIfNeeded()
        }
    }

    /**
     * The lock is reentrant, so a listener may register or unregister from inside this callback;
     * the call goes over a copy of the list.
     */
    private fun notifyListeners(function: (UpdateStateListener) -> Unit) {
        // Listeners run on the caller's thread while the lock is held, so a slow listener blocks
        // registration from other threads.
        synchronized(lock) {
            listeners.toList().forEach { function(it) }
        }
    }

    private fun observeEntityStatus() {
        externalScope.launch {
            updateStateUseCase.entityState.collect { status ->
                if (status != EntityState.INSTALLING) installHasStarted.set(false)
                notifyListeners {
                    it.onUpdateStatusChanged(mapEntityState(status))
                }
                // A failed state gives listeners two calls: first onUpdateStatusChanged with
                // FAILED, then onUpdateErrorHappened with the mapped code.
                if (status.isFailed()) {
                    val error = mapInstallErrorCode(
                        entityState = status,
                        installErrorCode = updateStateUseCase.installErrorCode
                    )
                    Analytics.log(InstallEvent.EntityStateFailed(error))
                    notifyListeners {
                        it.onUpdateErrorHappened(error)
                    }
                }
            }
        }
    }

    private fun observeProgress() {
        externalScope.launch {
            installRepository.progressFlow.collect { progressInfo ->
                notifyListeners {
                    it.onDownloadProgressChanged(
                        totalBytesToDownload = progressInfo.totalSize,
                        bytesDownloaded = progressInfo.downloadedSize
                    )
                }
            }
        }
    }

    /**
     * The when has no else, so a new EntityState constant will not compile until it is mapped
     * here. Several states fold into one status: PREPARING and DOWNLOADING both report
     * DOWNLOADING.
     */
    private fun mapEntityState(state: EntityState): UpdateStatus {
        return when (state) {
            EntityState.NONE -> UpdateStatus.NONE
            EntityState.DOWNLOADING, EntityState.PREPARING -> UpdateStatus.DOWNLOADING
            EntityState.FAILED_STORAGE, EntityState.DOWNLOAD_FAILED, EntityState.INSTALL_FAILED -> UpdateStatus.FAILED
            EntityState.CHECKING -> UpdateStatus.CHECKING
            EntityState.DOWNLOAD_COMPLETED -> UpdateStatus.DOWNLOADED
            EntityState.INSTALLING -> UpdateStatus.INSTALLING
            EntityState.CANCELED -> UpdateStatus.CANCELED
            EntityState.INSTALLED -> UpdateStatus.INSTALLED
            EntityState.UP_TO_DATE -> UpdateStatus.UP_TO_DATE
            EntityState.DISMISS_IMMEDIATE_UPDATE -> UpdateStatus.CANCELED_IMMEDIATE_UPDATE
        }
    }

    /**
     * Example: DOWNLOAD_FAILED gives 10 and FAILED_STORAGE gives 11 whatever installErrorCode
     * holds, while INSTALL_FAILED passes the use case's code through unchanged.
     */
    internal fun mapInstallErrorCode(
        entityState: EntityState,
        installErrorCode: Int
    ): Int {
        return when (entityState) {
            EntityState.DOWNLOAD_FAILED -> 10
            EntityState.FAILED_STORAGE -> 11
            else -> installErrorCode
        }
    }

}
