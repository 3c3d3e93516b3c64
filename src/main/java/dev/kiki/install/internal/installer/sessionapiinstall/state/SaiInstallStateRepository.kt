/*
 * Exposes the installation state and its flow by delegating to SaiInstallStateDataSource, and
 * reduces the current state to one numeric failure code.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.state

import android.os.Build

import dev.kiki.common.internal.helper.isApiLevelAndUp
import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus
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

	/**
	 * Yields the mapped AppInstallationStatus code only when all of these hold: the API level is
	 * Lollipop or later, a model with a state exists, the state reports an installer failure, and
	 * failureStatus is not null. For example, a failure state whose failureStatus is null gives
	 * UNKNOWN's code.
	 */
	val failureStateData: Int
		get() {
			// PackageInstaller sessions only exist from Lollipop, so earlier levels always report
			// UNKNOWN.
			return if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
				saiInstallModelHolder.sessionsInstallationModel?.state?.let { installationState ->
					val failureStatus = installationState.failureStatus
					if (installationState.isInstallerFailure()
						&& failureStatus != null
					) {
						failureStatus.toAppInstallationStatus().statusCode
					} else {
						AppInstallationStatus.UNKNOWN.statusCode
					}
				} ?: AppInstallationStatus.UNKNOWN.statusCode
			} else {
				AppInstallationStatus.UNKNOWN.statusCode
			}
		}
}
