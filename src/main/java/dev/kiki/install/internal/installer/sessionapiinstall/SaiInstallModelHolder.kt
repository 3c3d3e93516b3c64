/*
 * Holds at most one SaiInstallationModel behind synchronized methods: setModel builds a fresh one
 * from a download model, updateModel edits it in place, and removeModel clears it.
 */
package dev.kiki.install.internal.installer.sessionapiinstall

import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiInstallationModel

internal class SaiInstallModelHolder {

	@JvmField
	var sessionsInstallationModel: SaiInstallationModel? = null

	@Synchronized
	fun getSessionsInstallationModel(): SaiInstallationModel? = sessionsInstallationModel

	@Synchronized
	fun setModel(appDownloaderModel: AppDownloaderModel) {
		// Replaces any model already held.
		sessionsInstallationModel = SaiInstallationModel(appDownloaderModel)
	}

	@Synchronized
	fun updateModel(changes: SaiInstallationModel.() -> Unit): Boolean {
		// With no model held, changes never run and the result is false.
		return sessionsInstallationModel?.run {
			changes()
			true
		} ?: false
	}

	@Synchronized
	fun removeModel() {
		sessionsInstallationModel = null
	}

	@Synchronized
	fun isExists(): Boolean {
		return sessionsInstallationModel != null
	}

}
