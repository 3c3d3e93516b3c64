package dev.kiki.common.internal.ui.model

import android.content.Context
import dev.kiki.common.R
import dev.kiki.common.UpdateInfo
import dev.kiki.common.internal.helper.getKikiResources

/**
 * The texts of the update card, in the SDK's locale. A forced update that is still to be
 * installed cannot be closed.
 */
internal data class UpdateModel(
    val title: String,
    val version: String,
    val releaseNote: String,
    val isCloseable: Boolean,
) {
    companion object {
        fun fromUpdateInfo(context: Context, updateInfo: UpdateInfo): UpdateModel {
            val resources = context.getKikiResources()
            val isUpdateAvailable = updateInfo.isUpdateAvailable(context)
            return UpdateModel(
                title = resources.getString(
                    if (isUpdateAvailable) R.string.kiki_update_available_title else R.string.kiki_up_to_date_title,
                ),
                version = resources.getString(R.string.kiki_version_name, updateInfo.versionName),
                releaseNote = updateInfo.releaseNote,
                isCloseable = !(updateInfo.isForceUpdate && isUpdateAvailable),
            )
        }
    }
}
