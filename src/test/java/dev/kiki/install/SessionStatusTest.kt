/*
 * Drives InstallService directly, over a small file written where the downloaded APK goes, and
 * records every EntityState from UpdateStateUseCase. Each install() clears SystemSession.committed
 * and runs the started service. systemAnswers then waits for a commit and sends the newest
 * session's status receiver a platform-shaped answer. The tests cover the state and error code
 * each session status gives, and how the sheet handles a generic failure and a dismissed
 * confirmation. They also check that OBB files must reach the OBB folder before a session is
 * committed, and which codes listeners get for each failure state.
 */
package dev.kiki.install

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.legacy.LegacyInstallActivity
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.installer.model.InstallType
import dev.kiki.install.internal.installer.service.InstallService
import dev.kiki.install.internal.model.AdditionalDownloadInfo
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import dev.kiki.install.internal.ui.InstallUiActivity
import dev.kiki.install.internal.ui.widget.action.EntityState
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * What the system's answers to a committed session make of the install, from the service that
 * InstallViewModel starts on a completed download, and the error code listeners get for it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemSession::class])
class SessionStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Filled by the collector started in startWithADownloadedApk; JUnit creates a new instance for
     * each test, so each test starts with an empty list.
     */
    private val states = mutableListOf<EntityState>()
    private val scope = MainScope()
    /**
     * Set by startWithADownloadedApk, which each test that reads it must call first.
     */
    private lateinit var useCase: UpdateStateUseCase

    /**
     * Collection starts before any install, so no state is missed; the written file gives the
     * service an APK to install.
     */
    private fun startWithADownloadedApk() {
        startLibrary()
        useCase = InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
        scope.launch { useCase.entityState.collect { states += it } }
        AppStorageBehaviour().getEntityFile(app)!!.apply { parentFile!!.mkdirs() }.writeText("apk")
    }

    /** Installs the downloaded files as InstallViewModel does on a completed download. */
    private fun install(model: AppDownloaderModel = AppDownloaderModel(BigInteger.ONE, 3, InstallType.SESSION_API)) {
        // Cleared so that the wait in systemAnswers passes only on this install's own commit.
        SystemSession.committed = null
        InstallService.createInstallAction(app, model)
        runStartedInstallService()
    }

    /** The system answers the committed session with [status]. */
    private fun systemAnswers(status: Int, extras: Intent.() -> Unit = {}) {
        awaitUntil { SystemSession.committed != null }
        // last() picks the newest session, since every install adds one.
        val sessionId = app.packageManager.packageInstaller.allSessions.last().sessionId
        val answer = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras)
        SystemSession.committed!!.statusReceiver!!.sendIntent(app, 0, answer, null, null)
    }

    @Test
    fun systemStatusesEndAsInstalledFailedWithTheMappedCodeOrCanceled() {
        startWithADownloadedApk()
        val outcomes = listOf(
            PackageInstaller.STATUS_SUCCESS to EntityState.INSTALLED,
            PackageInstaller.STATUS_FAILURE_STORAGE to EntityState.INSTALL_FAILED,
            PackageInstaller.STATUS_FAILURE_BLOCKED to EntityState.INSTALL_FAILED,
            PackageInstaller.STATUS_FAILURE_ABORTED to EntityState.CANCELED,
            // A confirmation request that carries no screen to confirm on.
            PackageInstaller.STATUS_PENDING_USER_ACTION to EntityState.INSTALL_FAILED,
        )
        val codes = mutableListOf<Int>()
        // The states list grows by one per run, so each answer's outcome is read from the last
        // entry.
        for ((status, outcome) in outcomes) {
            val count = states.size
            install()
            systemAnswers(status)
            awaitUntil { states.size > count }
            assertEquals(outcome, states.last())
            if (outcome == EntityState.INSTALL_FAILED) codes += useCase.installErrorCode
        }
        // 6 and 2 match the platform's values for STATUS_FAILURE_STORAGE and
        // STATUS_FAILURE_BLOCKED; a confirmation request without a screen gives 7.
        assertEquals(listOf(6, 2, 7), codes)
        scope.cancel()
    }

    @Test
    fun withTheSheetUpAGenericFailureTurnsToTheLegacyInstallerAndADismissedConfirmationCancels() {
        startWithADownloadedApk()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            .setComponent(ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"))
        shadowOf(app.packageManager).addActivityIfNotPresent(confirm.component!!)
        // The sheet is up before the install, so the screens started in reply to the system's
        // answers come from it.
        val sheet = Robolectric.buildActivity(InstallUiActivity::class.java).setup().get()

        install()
        // A generic STATUS_FAILURE makes the sheet start LegacyInstallActivity instead of ending
        // the install.
        systemAnswers(PackageInstaller.STATUS_FAILURE)
        // Waits for the sheet's next screen started for a result and takes it off the queue.
        fun nextStarted(): Intent {
            var started: Intent? = null
            awaitUntil { shadowOf(sheet).nextStartedActivityForResult?.intent?.also { started = it } != null }
            return started!!
        }
        assertEquals(LegacyInstallActivity::class.java.name, nextStarted().component!!.className)

        install()
        systemAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val asked = nextStarted()
        assertEquals(confirm.component, asked.component)
        // The user leaves the system's screen without installing: the session makes no progress.
        shadowOf(sheet).receiveResult(asked, Activity.RESULT_CANCELED, null)
        awaitUntil { states.isNotEmpty() }
        // Only CANCELED is recorded, so the earlier generic failure emitted no state of its own.
        assertEquals(listOf(EntityState.CANCELED), states)
        scope.cancel()
    }

    @Test
    fun obbFilesMoveToTheObbFolderBeforeTheSessionOrTheInstallFails() {
        startWithADownloadedApk()
        val obbName = "main.2.dev.kiki.install.obb"
        // The temporary file where AppObbStorageBehaviour keeps an OBB named by pathSuffix before
        // it is moved.
        val obbTemp = AppObbStorageBehaviour().apply { pathSuffix = obbName }.getInternalTempFile(app)
            .apply { parentFile!!.mkdirs(); writeText("obb") }
        val model = AppDownloaderModel(
            BigInteger.ONE, 3, InstallType.SESSION_API,
            hasAdditionalFile = true, appAdditionalFiles = listOf(AdditionalDownloadInfo(3, "ab", obbName, emptyList())),
        )

        // No shared storage, so no OBB folder to move the file to.
        install(model)
        awaitUntil { states.isNotEmpty() }
        // Code 120 with no committed session shows that the failed move stopped the install before
        // the session was created.
        assertEquals(EntityState.INSTALL_FAILED to 120, states.last() to useCase.installErrorCode)
        assertNull(SystemSession.committed)

        // Adding shared storage gives the OBB a folder to move to.
        ShadowEnvironment.addExternalDir("sdcard")
        install(model)
        awaitUntil { SystemSession.committed != null }
        // The content is at the destination and the temporary file is gone, so the file was moved
        // and not copied.
        assertEquals("obb", File(app.obbDir, obbName).readText())
        assertFalse(obbTemp.exists())
        scope.cancel()
    }

    @Test
    fun listenersGetTenForADownloadFailureElevenForStorageAndTheInstallersCodeOtherwise() {
        startLibrary()
        val failures = listOf(EntityState.DOWNLOAD_FAILED, EntityState.FAILED_STORAGE, EntityState.INSTALL_FAILED)
        // DOWNLOAD_FAILED always maps to 10 and FAILED_STORAGE to 11; INSTALL_FAILED passes the
        // installer's code through, here 6.
        assertEquals(listOf(10, 11, 6), failures.map { AppInstallManager.mapInstallErrorCode(it, installErrorCode = 6) })
    }
}
