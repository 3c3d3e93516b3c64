/*
 * Data for an install status dialog; statusDescription is a string resource ID, not text.
 */
package dev.kiki.install.internal.installer.model

import androidx.annotation.StringRes

data class InstallStatusDialogEntity(
    val appName: String,
    val appIconUrl: String?,
    @StringRes val statusDescription: Int,
    val installationResult: InstallationResult,
    val packageName: String
)
