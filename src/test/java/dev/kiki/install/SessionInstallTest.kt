/*
 * Follows a session install (install type 1) of a release with an OBB through the system's
 * answers. SystemSession replaces the platform session, so the test can read what was written and
 * reach the session's status receiver. After the install service runs, the session must hold only
 * the APK as "0.apk", and the OBB must already be in the app's OBB folder. The test then answers
 * that the user must act, attaching the system's confirm screen. It waits for the sheet to start
 * that screen and confirms with OK. Finally it reports 0.9 progress and success, and expects
 * INSTALLING then INSTALLED.
 */
package dev.kiki.install

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemSession::class])
class SessionInstallTest {

    @Test
    fun sessionGetsTheApkAfterTheObbMovedAndTheConfirmedInstallReachesListeners() {
        val app = RuntimeEnvironment.getApplication()
        val release = TestRelease().write(installType = 1)
        // 5,000 bytes running 0, 1, 2 and so on, wrapping at 256.
        val obb = release.file("obb/main.2.dev.kiki.install.obb").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        release.start()
        try {
            ShadowEnvironment.addExternalDir("sdcard") // shared storage, where the OBB folder is
            // The system's package installer, whose screen confirms an install.
            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
                .setComponent(ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart"))
            // Registers the confirm screen's component with the package manager, so the sheet can
            // start it.
            shadowOf(app.packageManager).addActivityIfNotPresent(confirm.component!!)
            startLibrary()
            val listener = RecordingListener()
            AppInstallManager.registerListener(listener)
            val sheet = clickSheetAction()
            runStartedInstallService()

            awaitUntil { SystemSession.committed != null }
            val session = SystemSession.committed!!
            // A single entry named "0.apk", so the OBB was not written into the session.
            assertEquals(listOf("0.apk"), session.written.keys.toList())
            assertArrayEquals(release.file("app.apk").readBytes(), session.written.getValue("0.apk").toByteArray())
            // The OBB is checked once the session is committed, which shows it was moved before
            // the commit.
            assertArrayEquals(obb.readBytes(), File(app.obbDir, obb.name).readBytes())

            // The system answers: the user must confirm.
            val installer = shadowOf(app.packageManager.packageInstaller)
            val sessionId = app.packageManager.packageInstaller.allSessions.single().sessionId
            // Sends the session's status receiver an intent shaped like the platform's answer: the
            // session id, the status and any extras.
            fun systemAnswers(status: Int, extras: Intent.() -> Unit = {}) = session.statusReceiver!!.sendIntent(
                app, 0,
                Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras),
                null, null,
            )
            systemAnswers(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
            var asked: Intent? = null
            // The sheet opens the system's confirmation screen (the started screens before it are passed).
            awaitUntil {
                // takeIf skips started screens with another component; each call takes one off the
                // queue, so the loop moves past them.
                shadowOf(sheet).nextStartedActivityForResult?.intent?.takeIf { it.component == confirm.component }
                    ?.also { asked = it } != null
            }

            // The user confirms; the install goes on and succeeds.
            shadowOf(sheet).receiveResult(asked, Activity.RESULT_OK, null)
            installer.setSessionProgress(sessionId, 0.9f)
            // Idling the main looper delivers the progress update before the success answer is
            // sent.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            systemAnswers(PackageInstaller.STATUS_SUCCESS)
            awaitUntil { UpdateStatus.INSTALLED in listener.statuses }
            // takeLast(2) leaves out the earlier download statuses.
            assertEquals(listOf(UpdateStatus.INSTALLING, UpdateStatus.INSTALLED), listener.statuses.takeLast(2))
        } finally {
            release.stop()
        }
    }
}
