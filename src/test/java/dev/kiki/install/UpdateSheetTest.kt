/*
 * Drives the update sheet end to end against a served release. openUpdateSheet takes the activity
 * the library asked the platform to start and brings it to resumed, and the small Activity helpers
 * read, click and test the visibility of views by id. The test sees the loading view first, waits
 * for the server's answer to fill the update card and checks its texts and button fill. It then
 * feeds the downloader's listener two reports from other threads, checks that both show, and
 * exercises the release-note and close buttons.
 */
package dev.kiki.install

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import dev.kiki.install.internal.download.Downloader
import dev.kiki.install.internal.download.model.DownloadComponent
import dev.kiki.install.internal.download.model.DownloadablePart
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import dev.kiki.install.internal.ui.InstallUiActivity
import java.math.BigInteger
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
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
    // Robolectric records started activities instead of launching them; this takes the one that
    // startUpdateFlow asked for.
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(InstallUiActivity::class.java.name, intent.component!!.className)
    return Robolectric.buildActivity(InstallUiActivity::class.java, intent).create().start().resume()
}

internal fun Activity.textOf(id: Int): String = requireViewById<TextView>(id).text.toString()

/**
 * check fails the test when performClick returns false, which it does when the view has no click
 * listener.
 */
internal fun Activity.click(id: Int) = check(requireViewById<View>(id).performClick())

/**
 * False when the id is not in the layout, or when the view or any ancestor is not visible.
 */
internal fun Activity.isShown(id: Int): Boolean = findViewById<View>(id)?.isShown == true

@RunWith(RobolectricTestRunner::class)
class UpdateSheetTest {

    @Test
    fun theSheetShowsTheUpdateCardWithTheServersActionAndItsButtonsWorkAndTheDownloadsFirstReportsShow() {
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
            // as? gives null for a background that is not a plain colour, so the assertion fails
            // instead of throwing.
            assertEquals(sheet.getColor(R.color.kiki_accent_color), (actionBackground as? ColorDrawable)?.color)

            // The listener the downloader reports to, from the Downloader registered in the
            // service locator under its class name; !! fails the test if none is set.
            val listener = (InstallServiceLocator.servicesMap[Downloader::class.java.name] as Downloader).listener!!
            val part = DownloadablePart(AppStorageBehaviour(), emptyList(), BigInteger.ONE, null, 2000, null)
            // Two of the downloader's threads report at once, before the main thread runs.
            val reports = listOf(
                thread { runBlocking { listener.onDownloadStart() } },
                thread { runBlocking { listener.onProgressChanged(DownloadComponent(listOf(part))) } },
            )
            // Spins until both threads are parked, so both reports are pending together before the
            // main looper runs any of their work.
            while (reports.any { it.state !in listOf(Thread.State.WAITING, Thread.State.TIMED_WAITING) }) Thread.sleep(10)
            // awaitUntil idles the main looper each round, which lets the parked reports finish
            // and their threads end.
            awaitUntil { reports.none(Thread::isAlive) }

            // The download's start and its first progress both show.
            assertFalse(sheet.isShown(R.id.primary_button))
            assertEquals("0 B/2.0 kB", sheet.textOf(R.id.download_state_textView))

            sheet.click(R.id.kiki_release_note_button)
            awaitUntil { !sheet.isShown(R.id.kiki_release_note_button) }
            // Int.MAX_VALUE is TextView's unlimited line count, so the note is fully expanded.
            assertEquals(Int.MAX_VALUE, sheet.requireViewById<TextView>(R.id.kiki_release_note).maxLines)

            assertTrue(sheet.isShown(R.id.kiki_close_button))
            sheet.click(R.id.kiki_close_button)
            awaitUntil { sheet.isFinishing }
        } finally {
            release.stop()
        }
    }
}
