/*
 * Checks listener registration against a release that is already up to date. There are three
 * listeners: one that removes itself during its first status call, one that stays, and one that is
 * removed before the cancel. The staying and leaving listeners both get the single successful
 * info. After cancelUpdateFlow, only the staying one hears CANCELED. A second hidden flow then
 * gives it a second info, so a cancel does not block the next flow.
 */
package dev.kiki.install

import dev.kiki.install.model.UpdateInfoResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListenerTest {

    @Test
    fun anUnregisteredListenerHearsNothingMoreAndCancelReportsCanceledAndLetsTheNextFlowRun() {
        // Up to date: the hidden flow only reports the update info.
        val release = TestRelease().write(versionCode = 1).start()
        try {
            startLibrary()
            val staying = RecordingListener()
            val leaving = RecordingListener()
            // Leaves from inside the first status call it gets, before staying hears it.
            val once = object : UpdateStateListener by RecordingListener() {
                override fun onUpdateStatusChanged(updateStatus: UpdateStatus) = AppInstallManager.unregisterListener(this)
            }
            AppInstallManager.registerListener(once)
            AppInstallManager.registerListener(staying)
            AppInstallManager.registerListener(leaving)
            AppInstallManager.startUpdateFlow(true)
            // Both listeners must have the info before one of them is removed, so the counts below
            // show what came after.
            awaitUntil { staying.infos.isNotEmpty() && leaving.infos.isNotEmpty() }
            assertTrue(leaving.infos.single() is UpdateInfoResult.Success)

            AppInstallManager.unregisterListener(leaving)
            AppInstallManager.cancelUpdateFlow()
            awaitUntil { staying.statuses.isNotEmpty() }

            assertEquals(listOf(UpdateStatus.CANCELED), staying.statuses)
            // Leaving keeps its one info and gets no status, because it was removed before the
            // cancel.
            assertEquals(1, leaving.infos.size)
            assertTrue(leaving.statuses.isEmpty())

            // After a cancel, the next flow runs.
            AppInstallManager.startUpdateFlow(true)
            // A second info for staying shows that the new flow ran to its answer.
            awaitUntil { staying.infos.size == 2 }
        } finally {
            release.stop()
        }
    }
}
