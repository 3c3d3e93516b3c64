/*
 * Checks a forced update: its sheet shows no close button, and Back finishes the sheet and reports
 * CANCELED_IMMEDIATE_UPDATE as the only status.
 */
package dev.kiki.install

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForcedUpdateBackTest {

    @Test
    fun backOnAForcedUpdateReportsCanceledImmediateUpdate() {
        val release = TestRelease().write(forceUpdate = true).start()
        try {
            startLibrary()
            val listener = RecordingListener()
            AppInstallManager.registerListener(listener)
            val sheet = openUpdateSheet().visible().get()
            // Waiting for the version view makes sure the sheet has loaded the release before its
            // buttons are checked.
            awaitUntil { sheet.isShown(R.id.kiki_update_version) }
            // A forced update cannot be closed from its card.
            assertFalse(sheet.isShown(R.id.kiki_close_button))

            sheet.onBackPressed()
            awaitUntil { listener.statuses.isNotEmpty() }
            // Exactly one status, so Back did not also report a plain CANCELED.
            assertEquals(listOf(UpdateStatus.CANCELED_IMMEDIATE_UPDATE), listener.statuses)
            assertEquals(true, sheet.isFinishing)
        } finally {
            release.stop()
        }
    }
}
