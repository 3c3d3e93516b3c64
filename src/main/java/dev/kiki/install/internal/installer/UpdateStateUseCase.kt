/*
 * Turns download status changes and install lifecycle events into EntityState values pushed onto
 * one shared flow that observers collect. A failed install also records its error code, so a
 * collector can read it after seeing INSTALL_FAILED.
 */
package dev.kiki.install.internal.installer

import dev.kiki.install.internal.download.model.Canceled
import dev.kiki.install.internal.download.model.Checking
import dev.kiki.install.internal.download.model.Completed
import dev.kiki.install.internal.download.model.DownloadStatus
import dev.kiki.install.internal.download.model.Downloading
import dev.kiki.install.internal.download.model.Failed
import dev.kiki.install.internal.download.model.FailedStorage
import dev.kiki.install.internal.download.model.None
import dev.kiki.install.internal.download.model.Preparing
import dev.kiki.install.internal.ui.widget.action.EntityState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class UpdateStateUseCase {

    /**
     * With no replay or buffer, emit suspends until every active subscriber takes the value, and
     * states emitted while nobody collects are lost.
     */
    private val mutableEntityState = MutableSharedFlow<EntityState>()

    val entityState: Flow<EntityState> = mutableEntityState

    /**
     * Holds the last reported install error; it starts at 0 and later states never reset it.
     */
    var installErrorCode: Int = 0
        private set

    suspend fun downloadStatusChanged(newState: DownloadStatus) {
        mutableEntityState.emit(
            when (newState) {
                Checking -> EntityState.CHECKING
                Completed -> EntityState.DOWNLOAD_COMPLETED
                Downloading -> EntityState.DOWNLOADING
                Failed -> EntityState.DOWNLOAD_FAILED
                FailedStorage -> EntityState.FAILED_STORAGE
                None -> EntityState.NONE
                Preparing -> EntityState.PREPARING
                Canceled -> EntityState.CANCELED
            }
        )
    }

    suspend fun onInstallStarted() {
        mutableEntityState.emit(EntityState.INSTALLING)
    }

    suspend fun onInstallFinished() {
        mutableEntityState.emit(EntityState.INSTALLED)
    }

    suspend fun onInstallFailed(errorCode: Int) {
        // Set before emitting, so a collector reacting to INSTALL_FAILED reads this failure's
        // code.
        installErrorCode = errorCode
        mutableEntityState.emit(EntityState.INSTALL_FAILED)
    }

    suspend fun onInstallCanceled() {
        mutableEntityState.emit(EntityState.CANCELED)
    }

    suspend fun onFreeUpSpaceClicked() {
        // Freeing up space emits NONE, the same state as a None download status.
        mutableEntityState.emit(EntityState.NONE)
    }

    suspend fun onDismissImmediateUpdate() {
        mutableEntityState.emit(EntityState.DISMISS_IMMEDIATE_UPDATE)
    }
}
