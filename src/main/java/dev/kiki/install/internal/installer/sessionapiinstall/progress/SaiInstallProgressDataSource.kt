/*
 * Reads progress from the current installation model and, on Lollipop and up, registers the
 * package installer helper's session callback as soon as it is constructed. The helper is
 * optional; when it is null, registering and unregistering do nothing. Both progress reads return
 * null while the model holder has no installation model.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.progress

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.common.internal.helper.isApiLevelAndUp
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import kotlinx.coroutines.flow.StateFlow

internal class SaiInstallProgressDataSource(
    context: Context,
    private val modelHolder: SaiInstallModelHolder,
    private var packageInstallerHelper: PackageInstallerHelper? = null
) {
    init {
        if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            registerCallback(context)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun registerCallback(context: Context) {
        packageInstallerHelper?.registerPackageInstallerCallback(context)
    }

    fun getSessionProgressFlow(): StateFlow<Int>? =
        modelHolder.sessionsInstallationModel?.progressFlow

    /**
     * Takes the current snapshot of the flow without collecting it.
     */
    fun getProgressValue(): Int? = getSessionProgressFlow()?.value

    fun unregisterCallbacks() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        packageInstallerHelper?.unregisterCallbacks()
    }
}
