/*
 * Drives an AppActionView inside a Robolectric activity through the states of EntityState by
 * posting a DownloadableApp into its LiveData, then reads back what is visible. That is either the
 * primary button's label, or the progress text plus " [x]" when the download action button also
 * shows. Clicks made between states go through OnActionButtonCommunicator into a list, so the last
 * assertion checks which callback each button reaches in the state on screen just before the
 * click. The order of the steps matters, because each click acts on the previously shown state.
 */
package dev.kiki.install

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo
import dev.kiki.install.internal.ui.widget.action.AppActionView
import dev.kiki.install.internal.ui.widget.action.DownloadableApp
import dev.kiki.install.internal.ui.widget.action.EntityState
import dev.kiki.install.internal.ui.widget.action.OnActionButtonCommunicator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppActionViewTest {

    @Test
    fun eachStateShowsItsLabelOrProgressAndTheButtonsReachTheirActions() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AppActionView(activity)
        activity.setContentView(view)
        val clicks = mutableListOf<String>()
        // Each callback appends its own tag, so the recorded list shows both the order of the
        // clicks and which button handled each one.
        view.onActionButtonCommunicator = object : OnActionButtonCommunicator {
            override fun onPrimaryActionButtonClicked() { clicks += "primary" }
            override fun onDownloadActionButtonClicked() { clicks += "download" }
            override fun onFreeUpStorageButtonClicked() { clicks += "storage" }
        }
        val app = MutableLiveData<DownloadableApp>()
        view.appInfoLiveData = app
        view.setNoneLabel("Get it")
        val primary = view.findViewById<TextView>(R.id.primary_button)!!
        val action = view.findViewById<View>(R.id.download_action_button)!!
        /** What the user sees in [state]: the button's label, or the progress text and its button. */
        fun shown(state: EntityState): String {
            // A new DownloadableApp is posted each time rather than an existing one being changed,
            // so the view sees a new value for every state.
            app.value = DownloadableApp().apply {
                entityState = state
                // The same progress is used for every state; only DOWNLOADING shows it, as "1.0
                // kB/2.0 kB" for 1000 of 2000 bytes.
                progressInfo = DownloadProgressInfo(totalSize = 2000, progress = 50, downloadedSize = 1000)
            }
            // Runs whatever the view posted to the main looper, so the visibility read below
            // reflects the state just set.
            shadowOf(Looper.getMainLooper()).idle()
            val progressText = view.findViewById<TextView>(R.id.download_state_textView)!!
            // View.isShown is true only when the view and all of its ancestors are visible, so a
            // hidden container also counts as not shown.
            return when {
                primary.isShown -> primary.text.toString()
                progressText.isShown -> progressText.text.toString() +
                    if (action.isShown) " [x]" else ""
                else -> "nothing"
            }
        }

        assertEquals("Get it", shown(EntityState.NONE))
        assertEquals("Preparing… [x]", shown(EntityState.PREPARING))
        assertEquals("Download failed [x]", shown(EntityState.DOWNLOAD_FAILED))
        // Clicking in DOWNLOAD_FAILED reaches the download callback, giving the first "download".
        action.performClick()
        assertEquals("1.0 kB/2.0 kB [x]", shown(EntityState.DOWNLOADING))
        // Clicking while DOWNLOADING also reaches the download callback; CANCELED then falls back
        // to the NONE label.
        action.performClick()
        assertEquals("Get it", shown(EntityState.CANCELED))
        assertEquals("Checking…", shown(EntityState.CHECKING))
        assertEquals("Installing…", shown(EntityState.INSTALLING))
        assertEquals("Try again", shown(EntityState.INSTALL_FAILED))
        // In INSTALL_FAILED the primary button records "primary".
        primary.performClick()
        assertEquals("Free up storage space", shown(EntityState.FAILED_STORAGE))
        // In FAILED_STORAGE the same primary button records "storage" instead.
        primary.performClick()
        assertEquals("nothing", shown(EntityState.INSTALLED))
        assertEquals("No update available", shown(EntityState.UP_TO_DATE))
        assertEquals(listOf("download", "download", "primary", "storage"), clicks)
    }
}
