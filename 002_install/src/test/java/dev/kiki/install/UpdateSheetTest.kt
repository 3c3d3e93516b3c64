package dev.kiki.install

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import dev.kiki.install.internal.ui.InstallUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the flow with UI as a host app does and opens the screen the platform was asked to
 * start, resumed but not yet visible; the main looper has not run since, so the server's answer
 * waits for the test.
 */
internal fun openUpdateSheet(): ActivityController<InstallUiActivity> {
    AppInstallManager.startUpdateFlow()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(InstallUiActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(InstallUiActivity::class.java, intent).create().start().resume()
}

internal fun Activity.textOf(id: Int): String = requireViewById<TextView>(id).text.toString()

internal fun Activity.click(id: Int) = check(requireViewById<View>(id).performClick())

internal fun Activity.isShown(id: Int): Boolean = findViewById<View>(id)?.isShown == true

@RunWith(RobolectricTestRunner::class)
class UpdateSheetTest {

    @Test
    fun theSheetShowsTheUpdateCardWithTheServersActionAndItsButtonsWork() {
        val release = TestRelease().write().start()
        try {
            startLibrary()
            val screen = openUpdateSheet()
            assertNotNull(screen.get().findViewById(R.id.kiki_loading_progress))
            val sheet = screen.visible().get()
            awaitUntil { sheet.isShown(R.id.kiki_update_version) }

            assertFalse(sheet.isShown(R.id.kiki_loading_progress))
            assertEquals("A new version is available", sheet.textOf(R.id.kiki_update_title))
            assertEquals("Version 2.0", sheet.textOf(R.id.kiki_update_version))
            assertEquals("Faster downloads", sheet.textOf(R.id.kiki_release_note))
            assertTrue(sheet.isShown(R.id.primary_button))
            assertEquals("Get it", sheet.textOf(R.id.primary_button))
            // The white label needs the button's own accent fill to show on the white sheet.
            val actionBackground = sheet.requireViewById<View>(R.id.primary_button).background
            assertEquals(sheet.getColor(R.color.kiki_accent_color), (actionBackground as? ColorDrawable)?.color)

            sheet.click(R.id.kiki_release_note_button)
            awaitUntil { !sheet.isShown(R.id.kiki_release_note_button) }
            assertEquals(Int.MAX_VALUE, sheet.requireViewById<TextView>(R.id.kiki_release_note).maxLines)

            assertTrue(sheet.isShown(R.id.kiki_close_button))
            sheet.click(R.id.kiki_close_button)
            awaitUntil { sheet.isFinishing }
        } finally {
            release.stop()
        }
    }
}
