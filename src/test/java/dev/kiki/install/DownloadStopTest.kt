/*
 * Checks that stopping a running download ends the flow as canceled and leaves no partial file
 * behind. A 16 MiB OBB makes the first part large enough to be stopped mid-way. A wrapping
 * listener records each status and, on the second one, asks the repository to stop. After CANCELED
 * is heard, the test waits two more seconds so that a late status would be caught. It then checks
 * the statuses, that the OBB folder has no such file, and that no download is marked running.
 */
package dev.kiki.install

import android.content.Context
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadStopTest {

    @Test
    fun stoppingARunningDownloadCancelsItAndNothingMoreIsFetched() {
        ShadowEnvironment.addExternalDir("sdcard")
        val release = TestRelease().write()
        // 16 shl 20 is 16,777,216 bytes; the seed 3 makes the bytes the same on every run.
        release.file("obb/main.2.dev.kiki.install.obb").writeBytes(Random(3).nextBytes(16 shl 20))
        release.start()
        try {
            startLibrary()
            val heard = RecordingListener()
            // Stops while the first part, the OBB file, is being fetched.
            AppInstallManager.registerListener(object : UpdateStateListener by heard {
                override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
                    heard.onUpdateStatusChanged(updateStatus)
                    if (heard.statuses.size == 2) {
                        // The stop is launched on an IO coroutine rather than called inline, so
                        // the status callback returns without waiting on stopUpdate.
                        CoroutineScope(Dispatchers.IO).launch { AppInstallManager.installRepository.stopUpdate() }
                    }
                }
            })
            AppInstallManager.startUpdateFlow(true)
            awaitUntil { UpdateStatus.CANCELED in heard.statuses }
            val later = System.currentTimeMillis() + 2_000
            // These two seconds give any status sent after the cancel time to arrive, so the
            // checks below would see it.
            awaitUntil { System.currentTimeMillis() > later }

            assertEquals(UpdateStatus.CANCELED, heard.statuses.last())
            // Exactly two DOWNLOADING statuses: the second is the one that triggered the stop, and
            // none came after it.
            assertEquals(listOf(UpdateStatus.DOWNLOADING, UpdateStatus.DOWNLOADING), heard.statuses.filter { it != UpdateStatus.CANCELED })
            val context = InstallServiceLocator.servicesMap[Context::class.java.name] as Context
            assertFalse(File(context.obbDir, "main.2.dev.kiki.install.obb").exists())
            assertFalse(AppInstallManager.installRepository.isDownloadRunning)
        } finally {
            release.stop()
        }
    }
}
