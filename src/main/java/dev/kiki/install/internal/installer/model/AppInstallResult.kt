/*
 * Pairs an installation status with the package it concerns, which may be unknown (null).
 */
package dev.kiki.install.internal.installer.model

import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus

data class AppInstallResult(
    val packageName: String? = null,
    val status: AppInstallationStatus
)
