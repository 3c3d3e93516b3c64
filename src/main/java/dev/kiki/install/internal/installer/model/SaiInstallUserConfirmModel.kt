/*
 * Carries an Intent for user confirmation together with the request code that goes with it.
 */
package dev.kiki.install.internal.installer.model

import android.content.Intent

data class SaiInstallUserConfirmModel(
    val confirmIntent: Intent,
    val requestCode: Int
)
