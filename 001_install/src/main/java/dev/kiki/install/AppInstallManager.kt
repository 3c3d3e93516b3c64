package dev.kiki.install

import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback
import java.util.Locale

/**
 * Every member is empty: the checkUpdateInfo callback is never invoked, listeners are never
 * stored, and getShareLink returns an empty string.
 */
object AppInstallManager : InstallManager {

    override fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit) {}

    override fun startUpdateFlow(updateInfo: UpdateInfo, shouldHideUi: Boolean?) {}

    override fun startUpdateFlow(updateInfo: UpdateInfo) {}

    override fun startUpdateFlow(shouldHideUi: Boolean?) {}

    override fun startUpdateFlow() {}

    override fun registerListener(updateStateListener: UpdateStateListener) {}

    override fun unregisterListener(updateStateListener: UpdateStateListener) {}

    override fun cancelUpdateFlow() {}

    override fun getShareLink(): String = ""

    override fun setLocale(newLocale: Locale) {}
}
