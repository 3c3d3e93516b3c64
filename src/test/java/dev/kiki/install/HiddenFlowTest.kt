/*
 * Runs the hidden flow to its end and then the install the host asks for. The listener gets one
 * successful info with version code 2, DOWNLOADING then DOWNLOADED, and full progress of the 64
 * KiB APK. installIfDownloadCompleted then starts the sheet, whose install service reports
 * INSTALLING and leads to the legacy installer screen.
 */
package dev.kiki.install

import android.content.Intent
import dev.kiki.install.internal.installer.legacy.LegacyInstallActivity
import dev.kiki.install.model.UpdateInfoResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HiddenFlowTest {

    @Test
    fun hiddenFlowDownloadsWithListenerNewsAndInstallsWhenAskedTo() {
        val release = TestRelease().write().start()
        try {
            startLibrary()
            val listener = downloadHidden()

            // single() fails if more than one info came in.
            val info = (listener.infos.single() as UpdateInfoResult.Success).updateInfo
            assertEquals(2L, info.versionCode)
            assertEquals(UpdateStatus.DOWNLOADED, listener.statuses.last())
            assertTrue(UpdateStatus.DOWNLOADING in listener.statuses)
            // 64 * 1024 = 65,536 bytes, the APK's size; a pair of two equal values means all of it
            // was fetched.
            awaitUntil { 64 * 1024L to 64 * 1024L in listener.progress }

            // The host asks to install: the hidden sheet opens, finds the download complete and
            // installs through the service the platform starts.
            AppInstallManager.installIfDownloadCompleted(info)
            val sheet = startedSheet()
            runStartedInstallService()
            assertEquals(UpdateStatus.INSTALLING, listener.statuses.last())
            var legacyIntent: Intent? = null
            // nextStartedActivity takes each started screen off Robolectric's queue, so the first
            // non-null one is kept in legacyIntent.
            awaitUntil { shadowOf(sheet).nextStartedActivity?.also { legacyIntent = it } != null }
            assertEquals(LegacyInstallActivity::class.java.name, legacyIntent!!.component!!.className)
        } finally {
            release.stop()
        }
    }
}
