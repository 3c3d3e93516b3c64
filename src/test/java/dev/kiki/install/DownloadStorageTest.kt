/*
 * Checks the low-storage path. With free space set to 1,000 bytes, clicking "Get it" fails with
 * error 11. The button then turns into "Free up storage space", and clicking that brings the
 * status back to NONE and opens the internal storage settings.
 */
package dev.kiki.install

import android.app.Application
import android.provider.Settings
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadStorageTest {

    @Test
    fun tooLittleSpaceFailsWithError11AndFreeUpStorageOpensTheStorageScreen() {
        // Both free-space shadows answer with this value, so the library's check and okdownload's
        // check both see it; the shadow's resetter puts it back to 8 GiB for the next test.
        FreeSpaceShadow.freeBytes = 1_000 // the release's APK has 64 KiB
        val release = TestRelease().write().start()
        try {
            startLibrary()
            val heard = RecordingListener()
            AppInstallManager.registerListener(heard)
            AppInstallManager.startUpdateFlow()
            val app = RuntimeEnvironment.getApplication() as Application
            val sheet = startedSheet()
            val button = sheet.findViewById<Button>(R.id.primary_button)!!
            awaitUntil { button.text == "Get it" }

            button.performClick()
            awaitUntil { UpdateStatus.FAILED in heard.statuses }
            // A single error, 11, which is the code listeners get for a storage failure, as
            // mapInstallErrorCode in SessionStatusTest shows.
            assertEquals(listOf(11), heard.errors)
            awaitUntil { button.text == "Free up storage space" }

            button.performClick()
            awaitUntil { heard.statuses.last() == UpdateStatus.NONE }
            assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        } finally {
            release.stop()
        }
    }
}
