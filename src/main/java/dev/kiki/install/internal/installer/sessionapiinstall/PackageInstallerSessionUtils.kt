package dev.kiki.install.internal.installer.sessionapiinstall

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * Reads and abandons PackageInstaller sessions. A session is this app's when it installs this
 * app's own package, as the session repository opens it.
 */
internal class PackageInstallerSessionUtils(private val context: Context) {

    private val packageInstaller: PackageInstaller
        get() = context.packageManager.packageInstaller

    /**
     * Abandons the open sessions this app created for its own package, so a new install starts
     * clean. A session that cannot be abandoned any more is skipped.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun abandonSessionsIfExists() {
        packageInstaller.mySessions
            .filter { it.appPackageName == context.packageName }
            .forEach { session ->
                runCatching { packageInstaller.abandonSession(session.sessionId) }
            }
    }

    /** Package the session installs; null when the session is unknown. */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun getSessionPackageName(sessionId: Int): String? =
        runCatching { packageInstaller.getSessionInfo(sessionId)?.appPackageName }.getOrNull()

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun isOwnSession(sessionId: Int): Boolean = getSessionPackageName(sessionId) == context.packageName

    /**
     * The session's package name, the reported one first, when it is this app's; otherwise null.
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun retrievePackageName(packageName: String?, sessionId: Int): String? =
        (packageName ?: getSessionPackageName(sessionId))?.takeIf { it == context.packageName }
}
