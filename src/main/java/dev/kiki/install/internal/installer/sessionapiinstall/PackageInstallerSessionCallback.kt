package dev.kiki.install.internal.installer.sessionapiinstall

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * A session callback whose methods do nothing, so a subclass overrides only what it reads.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal abstract class PackageInstallerSessionCallback : PackageInstaller.SessionCallback() {
    override fun onCreated(sessionId: Int) = Unit

    override fun onBadgingChanged(sessionId: Int) = Unit

    override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit

    override fun onProgressChanged(sessionId: Int, progress: Float) = Unit

    override fun onFinished(sessionId: Int, success: Boolean) = Unit
}
