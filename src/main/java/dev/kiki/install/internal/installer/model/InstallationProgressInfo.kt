/*
 * Serializable installation progress, starting at 0 and updated in place through its var.
 */
package dev.kiki.install.internal.installer.model

import java.io.Serializable

data class InstallationProgressInfo(
    var progress: Int = 0
) : Serializable
