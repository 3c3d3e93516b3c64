/*
 * Starts the install screen, which hosts InstallBottomSheetFragment as its bottom sheet.
 */
package dev.kiki.install.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import dev.kiki.common.internal.ui.UpdateActivity
import dev.kiki.common.internal.ui.UpdateFragment

internal class InstallUiActivity : UpdateActivity() {

    companion object {
        internal const val SHOULD_HIDE_UI_KEY = "should_hide_ui"

        internal fun getIntent(context: Context, shouldHideUi: Boolean = false): Intent {
            val intent = Intent(context, InstallUiActivity::class.java)
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // that flag and the hide flag are set only in that case. When the context is an
            // Activity, the shouldHideUi argument is dropped and the sheet stays visible.
            if (context !is Activity) {
                intent.putExtra(SHOULD_HIDE_UI_KEY, shouldHideUi)
                intent.flags = FLAG_ACTIVITY_NEW_TASK
            }
            return intent
        }
    }

    override fun bottomSheetFragment(): UpdateFragment<*> = InstallBottomSheetFragment()
}
