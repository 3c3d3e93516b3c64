package dev.kiki.install.internal.installer.sessionapiinstall.state

import android.os.Build

import dev.kiki.common.internal.helper.isApiLevelAndUp
import dev.kiki.install.internal.installer.obb.ObbFileOperationCallback
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiInstallationState

import kotlinx.coroutines.flow.StateFlow

internal class SaiInstallStateRepository(
	private val saiInstallModelHolder: SaiInstallModelHolder,
	private val saiInstallStateDataSource: SaiInstallStateDataSource
) : ObbFileOperationCallback {
	val stateFlow: StateFlow<SaiInstallationState>?
		get() = saiInstallStateDataSource.stateFlow

	val installationState: SaiInstallationState?
		get() = saiInstallStateDataSource.installationState

	val failureStateData: Int
		get() {
			return if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
				saiInstallModelHolder.sessionsInstallationModel?.state?.let { installationState ->
					val statusCodeInInt = installationState.failureStatusCode
					if (installationState.isInstallerFailure()
						&& statusCodeInInt != null
					) {
						val status = statusCodeInInt.toAppInstallationStatus()
						status?.statusCode ?: -1
					} else {
						-1
					}
				} ?: -1
			} else {
				-1
			}
		}
}
