package dev.kiki.install.internal.installer.sessionapiinstall

import android.content.pm.PackageInstaller

/**
 * Outcome of an installation as the library reports it. [statusCode] is the error code listeners
 * get for a failed install: the platform's PackageInstaller status where one exists, the same
 * codes as SaiAppInstallationStatus for the library's own failures, -1 when unknown.
 */
enum class AppInstallationStatus(val statusCode: Int) {
    SUCCESS(PackageInstaller.STATUS_SUCCESS),
    FAILURE(PackageInstaller.STATUS_FAILURE),
    INSTALL_STATUS_FAILURE_BLOCKED(PackageInstaller.STATUS_FAILURE_BLOCKED),

    /** Dismissed by the user or aborted by the framework. */
    CANCELLED(PackageInstaller.STATUS_FAILURE_ABORTED),
    INSTALL_FAILED_INVALID_APK(PackageInstaller.STATUS_FAILURE_INVALID),
    INSTALL_STATUS_FAILURE_CONFLICT(PackageInstaller.STATUS_FAILURE_CONFLICT),
    INSTALL_FAILED_INSUFFICIENT_STORAGE(PackageInstaller.STATUS_FAILURE_STORAGE),
    INSTALL_FAILED_UPDATE_INCOMPATIBLE(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE),
    STATUS_FAILURE_INSTALL_CREATION(119),
    INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY(120),
    STATUS_FAILURE_UNABLE_TO_USE_INSTALLER(121),
    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(122),
    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(123),
    INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED(124),
    UNKNOWN(-1),
}
