/*
 * Runs an install bottom sheet. On view creation it shows placeholder rows, fetches update info,
 * then swaps the loading row for either an update card or an error card with retry. When an update
 * is available it collects the use case's entity-state flow and the repository's progress flow.
 * Both feed one DownloadableApp LiveData. Button handlers read that merged state to choose between
 * starting, stopping or dismissing, and cancel the previous action job first. Both services are
 * looked up lazily in InstallServiceLocator by class name.
 */
package dev.kiki.install.internal.ui

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import dev.kiki.common.UpdateInfo
import dev.kiki.common.internal.data.entity.Either
import dev.kiki.common.internal.ui.Item
import dev.kiki.common.internal.ui.UpdateViewModel
import dev.kiki.common.internal.ui.model.UpdateModel
import dev.kiki.common.internal.update.mapper.toUpdateInfo
import dev.kiki.install.BuildConfig
import dev.kiki.install.internal.InstallRepository
import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.ui.widget.action.DownloadableApp
import dev.kiki.install.internal.ui.widget.action.EntityState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

internal class InstallBottomSheetViewModel : UpdateViewModel() {

    /**
     * Written only through setDownloadableState and exposed read-only as downloadableData, so
     * every emission is a merged snapshot.
     */
    private val downloadableAppLiveData = MutableLiveData<DownloadableApp>()
    internal val downloadableData: LiveData<DownloadableApp> = downloadableAppLiveData

    override val sdkType: String = BuildConfig.SDK_TYPE

    /**
     * The lookup runs on first use, so the locator must already hold an entry under this class
     * name by then; a missing or mismatched entry makes the cast throw.
     */
    private val updateStateUseCaseLazy: Lazy<UpdateStateUseCase> = lazy {
        InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    private val updateStateUseCase by updateStateUseCaseLazy

    private val installRepositoryLazy: Lazy<InstallRepository> = lazy {
        InstallServiceLocator.servicesMap[InstallRepository::class.java.name] as InstallRepository
    }

    private val installRepository by installRepositoryLazy

    /**
     * Holds the latest button-driven action; both click handlers cancel it before launching a new
     * one, so only the most recent tap keeps running.
     */
    private var updateJob: Job? = null

    override var updateInfo: UpdateInfo? = null

    /**
     * Points at the row just replaced: the two loading rows minus LoadingItem plus one new row
     * leave size 2, so index 1 is notified.
     */
    internal val notifyIndex: Int
        get() = itemList.size - 1

    /**
     * Built fresh on each read, so every retry gets new item instances.
     */
    private val loadingItems: List<Item>
        get() {
            return listOf(
                Item.EmptyItem { onEmptyItemClicked() },
                Item.LoadingItem
            )
        }

    private fun onEmptyItemClicked() {
        // The base-class flag is set before dismissView runs, so it is already true for anything
        // dismissView does.
        dismissCalledBefore = true
        dismissView()
    }

    internal fun listenOnEntityStatusChanged() {
        // Each call starts another collector that lives until viewModelScope is cancelled, so
        // repeated calls deliver each state more than once.
        viewModelScope.launch {
            updateStateUseCase.entityState.collect { state ->
                setDownloadableState(entityState = state)
            }
        }
    }

    internal fun listenOnDownloadProgressChanged() {
        // Same lifetime as the entity-state collector; progress values are merged without touching
        // the current entity state.
        viewModelScope.launch {
            installRepository.progressFlow.collect { progressInfo ->
                setDownloadableState(progressInfo = progressInfo)
            }
        }
    }

    /**
     * Merges one change into the current app state: a null argument keeps that field from the
     * current LiveData value, so entity-state and progress updates from two separate flows do not
     * wipe each other. Set at once, not posted, as every caller runs on the main thread and a
     * pending post would not be seen by the next merge.
     */
    private fun setDownloadableState(
        entityState: EntityState? = null,
        progressInfo: DownloadProgressInfo? = null
    ) {
        val app = DownloadableApp().apply {
            this.entityState = entityState ?: downloadableAppLiveData.value?.entityState
            this.progressInfo = progressInfo ?: downloadableAppLiveData.value?.progressInfo
        }
        downloadableAppLiveData.value = app
    }

    /**
     * These states count as terminal for onViewResumed, which hides the sheet on them.
     */
    private fun isFailedOrCanceled(state: EntityState): Boolean {
        return state.isFailed() ||
                state == EntityState.CANCELED ||
                state == EntityState.DISMISS_IMMEDIATE_UPDATE
    }

    /**
     * Steps: the list becomes [EmptyItem, LoadingItem], then removeLast drops LoadingItem and the
     * result row takes index 1. On a retry the list is cleared first, so rows never pile up.
     */
    override fun onViewCreated(context: Context) {
        itemList.clear()
        itemList.addAll(loadingItems)
        _itemLiveData.value = itemList
        viewModelScope.launch {
            when (val response = updateRepository.getUpdateInfo(sdkType)) {
                is Either.Success -> {
                    val dto = response.value
                    // Seeds DOWNLOADING with the first progress value before the card is shown, so
                    // a download already running appears at once rather than after the next
                    // emission.
                    observeDownloadProgressIfRunning()
                    updateInfo = dto.toUpdateInfo()
                    itemList.removeLast()
                    val updateItem = Item.DataItem(
                        UpdateModel.fromUpdateInfo(context, dto.toUpdateInfo())
                    ).apply {
                        setOnCloseButtonClicked {
                            _dismissViewLiveData.value = Unit
                        }
                        setOnReleaseNoteButtonClicked {
                            _onReleaseButtonLiveData.value = Unit
                        }
                    }

                    itemList.add(updateItem)
                    _notifyLiveData.value = notifyIndex
                    _showUpdateButtonLiveData.value = dto.callToActionTitle

                    // With no update the state is fixed at UP_TO_DATE, so both buttons dismiss;
                    // the live flows are collected only when an update exists.
                    if (!dto.toUpdateInfo().isUpdateAvailable(context)) {
                        setDownloadableState(entityState = EntityState.UP_TO_DATE)
                    } else {
                        listenOnEntityStatusChanged()
                        listenOnDownloadProgressChanged()
                    }
                }

                is Either.Failure -> {
                    val error = response.error
                    itemList.removeLast()
                    itemList.add(Item.ErrorItem(error).apply {
                        setOnRetryButtonClicked {
                            // A retry reruns the whole load, including the reset to loading rows.
                            onViewCreated(context)
                        }
                    })
                    _notifyLiveData.value = notifyIndex
                }
            }
        }
    }


    internal suspend fun observeDownloadProgressIfRunning() {
        if (installRepository.isDownloadRunning) {
            // We are observing downloadProgress flow only when download is running
            val progressInfo = installRepository.progressFlow.firstOrNull()
            setDownloadableState(
                entityState = EntityState.DOWNLOADING,
                progressInfo = progressInfo
            )
        }
    }

    override fun handleActionButtonClickedWhenLinkIsEmpty() {
        super.handleActionButtonClickedWhenLinkIsEmpty()
        // With no link to open, the tap falls through to the same start, stop or retry logic as
        // the download button.
        onDownloadActionButtonClicked()
    }

    /**
     * When a user taps on the `Update Now` button.
     */
    internal fun onUpdateButtonClicked() {
        // The state is read before launching, so the coroutine acts on what the user saw when
        // tapping, even if a flow updates it meanwhile.
        val entityState = downloadableAppLiveData.value?.entityState
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            if (entityState?.isUpToDate() == true) {
                dismissView()
            } else {
                installRepository.startUpdate()
            }
        }
    }

    /**
     * When a user taps either start, stop or retry download button.
     */
    internal fun onDownloadActionButtonClicked() {
        val entityState = downloadableAppLiveData.value?.entityState
        updateJob?.cancel()
        updateJob = viewModelScope.launch {
            // Order matters: failed states retry, up-to-date dismisses, and any other state,
            // including null before the first emission, stops the update.
            when {
                entityState?.isFailed() == true -> {
                    // Retrying while it has failed previously
                    installRepository.startUpdate()
                }

                entityState?.isUpToDate() == true -> {
                    dismissView()
                }

                else -> {
                    installRepository.stopUpdate()
                    updateJob?.cancel()
                }
            }
        }
    }

    override fun onBackPressed() {
        val updateInfo = updateInfo
        // Only forced updates notify the use case; for others this override does nothing.
        if (updateInfo?.isForceUpdate == true) {
            viewModelScope.launch {
                updateStateUseCase.onDismissImmediateUpdate()
            }
        }
    }

    fun onViewResumed(shouldHideUi: Boolean) {
        viewModelScope.launch {
            // shouldHideUi is captured per call, and each resume launches another collector;
            // whenever a terminal state arrives with shouldHideUi true, the sheet is dismissed.
            updateStateUseCase.entityState.collectLatest { state ->
                if (isFailedOrCanceled(state) && shouldHideUi) {
                    dismissView()
                }
            }
        }
    }


    companion object {
        private const val MIN_THRESHOLD_MULTIPLIER = 0.70F
    }
}
