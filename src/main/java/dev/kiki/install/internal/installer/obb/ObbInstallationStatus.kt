/*
 * Three outcomes: success, generic failure, and failure from missing permission.
 */
package dev.kiki.install.internal.installer.obb

enum class ObbInstallationStatus {
    STATUS_SUCCESS, STATUS_FAILURE, STATUS_FAILURE_NO_PERMISSION
}
