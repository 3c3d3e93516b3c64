/*
 * Reads and writes the installation state of the sessions installation model currently held by
 * SaiInstallModelHolder, with each access synchronized on this instance. When the holder has no
 * model, both getters return null and changeInstallState does nothing.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.state

import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiInstallationState

import kotlinx.coroutines.flow.StateFlow

internal class SaiInstallStateDataSource(
	private val saiInstallModelHolder: SaiInstallModelHolder
) {
	/**
	 * The holder is read again on every access, so the flow always belongs to whichever model is
	 * held at that moment.
	 */
	val stateFlow: StateFlow<SaiInstallationState>?
		@Synchronized
		get() = saiInstallModelHolder.sessionsInstallationModel?.installationStateFlow

	val installationState: SaiInstallationState?
		@Synchronized
		get() = saiInstallModelHolder.sessionsInstallationModel?.state

	@Synchronized
	fun changeInstallState(state: SaiInstallationState) {
		saiInstallModelHolder.sessionsInstallationModel?.apply {
			this.state = state
		}
	}
}
