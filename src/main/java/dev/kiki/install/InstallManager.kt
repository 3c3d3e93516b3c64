/*
 * Declares the public contract for in-app updates: fetching update info through a callback,
 * starting the update flow with or without UI and with or without already fetched UpdateInfo,
 * cancelling it, installing a finished download, registering UpdateStateListener observers and
 * setting the locale.
 */
package dev.kiki.install

import androidx.annotation.NonNull
import androidx.annotation.Nullable
import dev.kiki.common.LocaleAware
import dev.kiki.common.UpdateInfo
import dev.kiki.common.UpdateInfoCallback
import java.util.Locale

interface InstallManager : LocaleAware{
    fun checkUpdateInfo(callback: (UpdateInfoCallback) -> Unit)
    fun startUpdateFlow()
    fun startUpdateFlow(@Nullable shouldHideUi: Boolean?)
    fun startUpdateFlow(@NonNull updateInfo: UpdateInfo)
    fun startUpdateFlow(@NonNull updateInfo: UpdateInfo, @Nullable shouldHideUi: Boolean?)
    fun registerListener(@NonNull updateStateListener: UpdateStateListener)
    fun unregisterListener(@NonNull updateStateListener: UpdateStateListener)
    fun cancelUpdateFlow()
    fun installIfDownloadCompleted(updateInfo: UpdateInfo)
    fun getShareLink(): String
    override fun setLocale(newLocale: Locale)
}
