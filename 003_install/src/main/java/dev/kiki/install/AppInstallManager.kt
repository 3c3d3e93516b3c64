package dev.kiki.install

import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback

/**
 * Single shared instance. Every method returns without effect, so no callback runs, no listener is
 * kept and no update flow starts.
 */
object AppInstallManager : InstallManager {
    override fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit) {
    }

    override fun startUpdateFlow(updateInfo: UpdateInfo, shouldHideUi: Boolean?) {
    }

    override fun startUpdateFlow(updateInfo: UpdateInfo) {
    }

    override fun startUpdateFlow(shouldHideUi: Boolean?) {
    }

    override fun startUpdateFlow() {
    }

    override fun registerListener(updateStateListener: UpdateStateListener) {
    }

    override fun unregisterListener(updateStateListener: UpdateStateListener) {
    }

    override fun cancelUpdateFlow() {
    }

    override fun getShareLink() = ""
}
