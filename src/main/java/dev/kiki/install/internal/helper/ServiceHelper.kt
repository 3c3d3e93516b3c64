/*
 * Starts the install service inside the calling app with an explicit intent whose action string is
 * the service class name, then ".launcher.", then the action's actionName; extras are optional,
 * and the caller chooses a normal or foreground start.
 */
package dev.kiki.install.internal.helper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import dev.kiki.install.internal.installer.action.InstallServiceAction

internal fun launchInstallService(
    context: Context,
    action: InstallServiceAction,
    extra: Bundle? = null,
    startAsForeground: Boolean = false
) {
    // Yields for example
    // "dev.kiki.install.internal.installer.service.InstallService.launcher.create_install_action".
    val intent = Intent(action.launcherActionName)
    intent.component = ComponentName(context, INSTALL_SERVICE_CLASS_NAME)
    // The explicit component and package keep this intent inside the calling app.
    intent.setPackage(context.packageName)

    extra?.let(intent::putExtras)

    // On newer Android versions a foreground start obliges the service to call startForeground
    // soon after it starts.
    if (startAsForeground) {
        ContextCompat.startForegroundService(context, intent)
    } else {
        context.startService(intent)
    }
}

private val InstallServiceAction.launcherActionName: String
    get() = "$INSTALL_SERVICE_CLASS_NAME.launcher.$actionName"

private const val INSTALL_SERVICE_CLASS_NAME = "dev.kiki.install.internal.installer.service.InstallService"
