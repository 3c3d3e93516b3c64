/*
 * Copies the platform package installer's progress for the session held in the shared model holder
 * into that model as a whole percent. Progress events for any other session id are ignored, and
 * nothing is written while no model is held. One callback instance is created with the helper and
 * is used for both registering and unregistering, so each registration should later be paired with
 * unregisterCallbacks.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.progress

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.install.internal.installer.sessionapiinstall.PackageInstallerSessionCallback
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class PackageInstallerHelper(
    private val context: Context,
    private val modelHolder: SaiInstallModelHolder
) {
    private val sessionCallback = createSessionCallback()

    private fun createSessionCallback(): PackageInstaller.SessionCallback {
        return object : PackageInstallerSessionCallback() {
            /**
             * Only the progress of the current installation's session is written here.
             */
            override fun onProgressChanged(sessionId: Int, progress: Float) {
                if (sessionId == modelHolder.sessionsInstallationModel?.sessionId) updateProgress(progress)
            }
        }
    }

    private fun updateProgress(progress: Float) {
        // Platform session progress runs from 0.0 to 1.0, so 0.425f becomes 42.5 and is truncated
        // by toInt to 42.
        modelHolder.sessionsInstallationModel?.progress = (progress * PERCENT_COFFICIENT).toInt()
    }

    fun registerPackageInstallerCallback(context: Context) {
        context.packageManager.packageInstaller.registerSessionCallback(sessionCallback)
    }

    fun unregisterCallbacks() {
        context.packageManager.packageInstaller.unregisterSessionCallback(sessionCallback)
    }

    private companion object {
        const val PERCENT_COFFICIENT = 100
    }
}
