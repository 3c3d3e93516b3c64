/*
 * Turns the current installation model's progress into a stream of progress info for callers, and
 * also writes OBB file copy progress into that same model. The repository adds itself as an OBB
 * observer when constructed, so removeObserver must be called to detach it. OBB copying and the
 * installer session callback both set the same model progress value.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.progress

import dev.kiki.common.internal.extension.throttleFirst
import dev.kiki.install.internal.installer.model.InstallationProgressInfo
import dev.kiki.install.internal.installer.obb.ObbFileDataSource
import dev.kiki.install.internal.installer.obb.ObbFileOperationCallback
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class SaiProgressRepository(
    private val progressDataSource: SaiInstallProgressDataSource,
    private val modelHolder: SaiInstallModelHolder,
    private val obbFileDataSource: ObbFileDataSource
) : ObbFileOperationCallback {

    companion object {
        const val UNKNOWN_PROGRESS = -1
        const val PROGRESS_THROTTLE_MILLISECOND = 300L
    }

    init {
        obbFileDataSource.addObserver(this)
    }

    /**
     * The chain is built again on every read and is null while no model is held;
     * distinctUntilChanged drops consecutive equal percents before they are wrapped.
     */
    val sessionProgressFlow: Flow<InstallationProgressInfo>?
        get() =
            progressDataSource
                .getSessionProgressFlow()
                ?.throttleFirst(PROGRESS_THROTTLE_MILLISECOND)
                ?.distinctUntilChanged()
                ?.map { InstallationProgressInfo(it) }

    val progressValue: Int?
        get() = progressDataSource.getProgressValue()

    fun removeObserver() {
        obbFileDataSource.removeObserver(this)
    }

    override fun onCopyFileProgressChanged(progress: Int) {
        modelHolder.sessionsInstallationModel?.progress = progress
    }
}
