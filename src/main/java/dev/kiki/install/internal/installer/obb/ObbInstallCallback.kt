/*
 * Single-method listener that is handed an ObbInstallationStatus to report.
 */
package dev.kiki.install.internal.installer.obb

interface ObbInstallCallback {
    fun onObbInstallStatusChange(obbInstallationStatus: ObbInstallationStatus)
}
