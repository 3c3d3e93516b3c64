/*
 * Checks that when the served release is no newer than the installed app, the sheet says it is up
 * to date, its action reads no update available, and pressing that action closes the sheet.
 */
package dev.kiki.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateSheetUpToDateTest {

    @Test
    fun whenUpToDateTheActionSaysNoUpdateAndPressingItDismisses() {
        // The host has version code 1 installed.
        val release = TestRelease().write(versionCode = 1).start()
        try {
            startLibrary()
            val sheet = openUpdateSheet().visible().get()
            awaitUntil { sheet.isShown(R.id.kiki_update_version) }
            assertEquals("The app is up to date", sheet.textOf(R.id.kiki_update_title))
            awaitUntil { sheet.textOf(R.id.primary_button) == "No update available" }

            // Checked first, so the finishing awaited below is shown to follow the click.
            assertFalse(sheet.isFinishing)
            sheet.click(R.id.primary_button)
            awaitUntil { sheet.isFinishing }
        } finally {
            release.stop()
        }
    }
}
