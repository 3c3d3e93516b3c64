package dev.kiki.install

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.StatFs
import android.os.storage.StorageManager
import dev.kiki.install.internal.installer.service.InstallService
import dev.kiki.install.internal.ui.InstallUiActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowStorageManager

/**
 * Gives the platform's disk the free space of the machine's disk: Robolectric answers 0 through
 * StatFs (which okdownload reads) and through StorageManager (which the library reads, with the
 * shadow below in the test's config).
 */
internal fun platformHasFreeSpace() {
    val blocks = (File("/").usableSpace / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    ShadowStatFs.registerStats("/", blocks, blocks, blocks)
}

@Implements(StorageManager::class)
class PlatformStorage : ShadowStorageManager() {
    @Implementation
    protected fun getAllocatableBytes(storageUuid: UUID): Long =
        StatFs(RuntimeEnvironment.getApplication().filesDir.path).availableBytes
}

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

/** Waits for the library to start InstallService, then runs it as the platform does. */
internal fun runStartedInstallService() {
    var intent: Intent? = null
    awaitUntil { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.also { intent = it } != null }
    Robolectric.buildService(InstallService::class.java, intent).create().startCommand(0, 1)
}
