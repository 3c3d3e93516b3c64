/*
 * Checks that a refused update request shows the sheet's error card with a retry button, and that
 * retrying once the release is rewritten reaches the update card.
 */
package dev.kiki.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateSheetErrorTest {

    @Test
    fun aRefusedRequestShowsTheErrorCardAndRetryReachesTheUpdateCard() {
        // A token other than write()'s default makes the server answer each POST with 403.
        val release = TestRelease().write(appToken = "another-app-token").start()
        try {
            startLibrary()
            val sheet = openUpdateSheet().visible().get()
            awaitUntil { sheet.isShown(R.id.kiki_retry_button) }
            assertEquals("Could not get the update information.", sheet.textOf(R.id.kiki_error_message))
            assertEquals("Try again", sheet.textOf(R.id.kiki_retry_button))
            assertFalse(sheet.isShown(R.id.kiki_update_version))

            // The server rereads release.properties at each request, so the retry sees the default
            // token.
            release.write()
            sheet.click(R.id.kiki_retry_button)
            awaitUntil { sheet.isShown(R.id.kiki_update_version) }
            assertFalse(sheet.isShown(R.id.kiki_retry_button))
            assertEquals("Get it", sheet.textOf(R.id.primary_button))
        } finally {
            release.stop()
        }
    }
}
