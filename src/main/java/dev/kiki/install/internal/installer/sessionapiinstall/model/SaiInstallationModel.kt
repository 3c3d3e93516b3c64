package dev.kiki.install.internal.installer.sessionapiinstall.model

import dev.kiki.install.internal.installer.model.AppDownloaderModel

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Model for a SAI installation.
 */
internal data class SaiInstallationModel(val appDownloaderModel: AppDownloaderModel) {

    /** Session ID of the SAI installation */
    var sessionId = -1

    /** Installation state of the SAI installation */
    var state: SaiInstallationState = SaiInstallationState.Initialized
        set(value) {
            // Every write is mirrored into the flow so collectors stay in sync; StateFlow does not
            // re-emit a value equal to the current one.
            field = value
            installationStateFlow.value = value
        }

    /** Installation progress of the SAI installation */
    var progress = 0
        set(value) {
            // Initial values skip these setters, so the flows declared below are never written
            // before they exist.
            field = value
            progressFlow.value = value
        }

    /** Exposes the SAI installation state by emitting updates */
    val installationStateFlow: MutableStateFlow<SaiInstallationState> = MutableStateFlow(state)

    /** Exposes the progress of the SAI installation by emitting updates */
    val progressFlow: MutableStateFlow<Int> = MutableStateFlow(progress)
}
