/*
 * Gives result states a common installation status to report.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.model

internal interface SaiResultState {
  val saiAppInstallationStatus: SaiAppInstallationStatus
}
