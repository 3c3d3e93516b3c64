package dev.kiki.install

import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback

/**
 * startUpdateFlow overloads let callers omit updateInfo, shouldHideUi or both. A null shouldHideUi
 * is accepted.
 */
interface InstallManager {
    fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit)
    fun startUpdateFlow(updateInfo: UpdateInfo, shouldHideUi: Boolean?)
    fun startUpdateFlow(updateInfo: UpdateInfo)
    fun startUpdateFlow(shouldHideUi: Boolean?)
    fun startUpdateFlow()
    fun registerListener(updateStateListener: UpdateStateListener)
    fun unregisterListener(updateStateListener: UpdateStateListener)
    fun cancelUpdateFlow()
    fun getShareLink(): String
}
