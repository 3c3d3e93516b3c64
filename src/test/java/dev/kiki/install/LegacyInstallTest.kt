/*
 * Follows a download started from the sheet, with install type 0, to the system installer. The
 * install service leads the sheet to LegacyInstallActivity. That screen asks for
 * ACTION_INSTALL_PACKAGE on a content URI from the library's file provider. The bytes the provider
 * serves must equal the release's APK. An OK result must then bring listeners to INSTALLED, with
 * the statuses in download, check, install order.
 */
package dev.kiki.install

import android.app.Activity
import android.content.Intent
import dev.kiki.install.internal.installer.legacy.LegacyInstallActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegacyInstallTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun sheetDownloadHandsTheApkToTheSystemInstallerWhoseResultReachesListeners() {
        val release = TestRelease().write(installType = 0).start()
        try {
            startLibrary()
            val listener = RecordingListener()
            AppInstallManager.registerListener(listener)
            val sheet = clickSheetAction()

            runStartedInstallService()
            var legacyIntent: Intent? = null
            // Started screens are taken off the queue one by one, so the first non-null one is
            // kept.
            awaitUntil { shadowOf(sheet).nextStartedActivity?.also { legacyIntent = it } != null }
            val legacy = Robolectric.buildActivity(LegacyInstallActivity::class.java, legacyIntent).setup().get()
            // The installer request is the screen the legacy activity started for a result; its
            // result is returned below.
            val installer = shadowOf(legacy).nextStartedActivityForResult.intent

            assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
            assertEquals("content://dev.kiki.install.kikifileprovider/kiki_install_apk/update.apk", installer.data.toString())
            // (Left open: closing a provider's stream needs java.io opened to Robolectric on Java 17.)
            val served = app.contentResolver.openInputStream(installer.data!!)!!.readBytes()
            assertArrayEquals(release.file("app.apk").readBytes(), served)

            shadowOf(legacy).receiveResult(installer, Activity.RESULT_OK, null)
            awaitUntil { UpdateStatus.INSTALLED in listener.statuses }
            assertEquals(
                listOf(UpdateStatus.DOWNLOADING, UpdateStatus.CHECKING, UpdateStatus.DOWNLOADED, UpdateStatus.INSTALLING, UpdateStatus.INSTALLED),
                listener.statuses.distinct(),
            )
        } finally {
            release.stop()
        }
    }
}
