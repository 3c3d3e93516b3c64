package dev.kiki.install

import dev.kiki.common.LocaleAware
import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback
import java.util.Locale

interface InstallManager : LocaleAware {
    fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit)

    /**
     * None of the four startUpdateFlow overloads has a default body, so every implementation must
     * override each one separately.
     */
    fun startUpdateFlow()

    fun startUpdateFlow(shouldHideUi: Boolean?)

    fun startUpdateFlow(updateInfo: UpdateInfo)

    fun startUpdateFlow(updateInfo: UpdateInfo, shouldHideUi: Boolean?)

    fun registerListener(updateStateListener: UpdateStateListener)

    fun unregisterListener(updateStateListener: UpdateStateListener)

    fun cancelUpdateFlow()

    fun getShareLink(): String

    override fun setLocale(newLocale: Locale)
}
