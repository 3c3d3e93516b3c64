package dev.kiki.install

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.view.View
import dev.kiki.install.internal.installer.service.InstallService
import dev.kiki.install.internal.ui.InstallUiActivity
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

/**
 * The system side of a PackageInstaller session: it keeps what is written under each name and,
 * on commit, the status receiver, and waits for the test to answer as the system does.
 * (Robolectric's own session drops the bytes and answers at once, without a status.)
 */
@Implements(PackageInstaller.Session::class)
class SystemSession : ShadowPackageInstaller.ShadowSession() {
    val written = linkedMapOf<String, ByteArrayOutputStream>()
    var statusReceiver: IntentSender? = null

    @Implementation
    override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream =
        ByteArrayOutputStream().also { written[name] = it }

    @Implementation
    protected fun setStagingProgress(progress: Float) = Unit

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        this.statusReceiver = statusReceiver
        committed = this
    }

    companion object {
        @Volatile
        var committed: SystemSession? = null
    }
}

/** The sheet's activity that the library asked the platform to start, created as it does. */
internal fun startedSheet(): InstallUiActivity = Robolectric.buildActivity(
    InstallUiActivity::class.java,
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity,
).setup().get()

/** Opens the sheet as a host app does and clicks its action button once it shows. */
internal fun clickSheetAction(): InstallUiActivity {
    AppInstallManager.startUpdateFlow()
    val sheet = startedSheet()
    val button = sheet.requireViewById<View>(R.id.primary_button)
    awaitUntil { button.isShown }
    button.performClick()
    return sheet
}

/** Waits for the library to start InstallService, then runs it as the platform does. */
internal fun runStartedInstallService() {
    var intent: Intent? = null
    awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.also { intent = it } != null }
    Robolectric.buildService(InstallService::class.java, intent).create().startCommand(0, 1)
}
