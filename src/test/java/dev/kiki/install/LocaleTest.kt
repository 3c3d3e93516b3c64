/*
 * Checks that after setLocale(GERMAN), the sheet's title, release-note button and action label
 * come out in German. The release is already up to date, so the action shows the library's own
 * text.
 */
package dev.kiki.install

import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleTest {

    @Test
    fun theSheetsTextsFollowTheLocaleTheHostSets() {
        // Up to date, so that the action's label is the library's own text.
        val release = TestRelease().write(versionCode = 1).start()
        try {
            startLibrary()
            // The default is English, so German texts below can only come from setLocale.
            assertEquals("en", Locale.getDefault().language)
            AppInstallManager.setLocale(Locale.GERMAN)
            awaitUntil { true } // setLocale applies on the main thread

            val sheet = openUpdateSheet().visible().get()
            awaitUntil { sheet.isShown(R.id.kiki_update_version) }
            assertEquals("Die App ist auf dem neuesten Stand", sheet.textOf(R.id.kiki_update_title))
            assertEquals("Versionshinweise", sheet.textOf(R.id.kiki_release_note_button))
            // The label is waited for rather than read once, because the version view appearing
            // does not show that the action has been filled in yet.
            awaitUntil { sheet.textOf(R.id.primary_button) == "Kein Update verfügbar" }
        } finally {
            release.stop()
        }
    }
}
