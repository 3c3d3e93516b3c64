package dev.kiki.install.internal.installer.sessionapiinstall.model

import android.content.pm.PackageInstaller
import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus

/**
 * Installation status for installations with the Session API.
 *
 * Most of them are defined in framework [android.content.pm.PackageInstaller]
 */
internal enum class SaiAppInstallationStatus(val statusCode: Int) {

    /** Package was successfully installed */
    STATUS_SUCCESS(PackageInstaller.STATUS_SUCCESS),

    /** The package failed to install given a generic case failure type */
    STATUS_FAILURE(PackageInstaller.STATUS_FAILURE),

    /** The package failed to install given that installation was blocked */
    STATUS_FAILURE_BLOCKED(PackageInstaller.STATUS_FAILURE_BLOCKED),

    /** The framework aborted the installation */
    STATUS_FAILURE_ABORTED(PackageInstaller.STATUS_FAILURE_ABORTED),

    /** The given package was determined to be invalid */
    STATUS_FAILURE_INVALID(PackageInstaller.STATUS_FAILURE_INVALID),

    /** There was a conflict in attempting to complete the install */
    STATUS_FAILURE_CONFLICT(PackageInstaller.STATUS_FAILURE_CONFLICT),

    /** The install failed due to a lack of disk space */
    STATUS_FAILURE_STORAGE(PackageInstaller.STATUS_FAILURE_STORAGE),

    /** The install failed due to being incompatible with the local device */
    STATUS_FAILURE_INCOMPATIBLE(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE),

    /** Installer dismissed by user */
    STATUS_FAILURE_DISMISSED(118),

    /** Unable to create an installation */
    STATUS_FAILURE_INSTALL_CREATION(119),

    /** Failure preventing the installation of an external OBB file */
    STATUS_FAILURE_INSTALL_OBB(120),

    /** SAI used but could not be executed */
    STATUS_FAILURE_UNABLE_TO_USE_SAI(121),

    /** SAI used but switched to a legacy installer */
    STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER(122),

    /** SAI impossible with the given installation model, switched to a legacy installer */
    STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER(123),

    /** Denied storage permission to at least one file */
    STATUS_FAILURE_STORAGE_PERMISSION_DENIED(124);

    /**
     * Maps this Sai installation status to an [AppInstallationStatus]
     *
     * @return the mapped app installation status of this Sai installation status
     */
    fun toAppInstallationStatus(): AppInstallationStatus {
        // Every constant except STATUS_FAILURE has its own branch, so the else only catches
        // STATUS_FAILURE; a new constant added without a branch would also map to FAILURE.
        return when (this) {
            STATUS_SUCCESS -> AppInstallationStatus.SUCCESS
            // A user dismissal and a framework abort are both reported as CANCELLED, not as a
            // failure.
            STATUS_FAILURE_DISMISSED,
            STATUS_FAILURE_ABORTED -> {
                AppInstallationStatus.CANCELLED
            }
            STATUS_FAILURE_BLOCKED -> AppInstallationStatus.INSTALL_STATUS_FAILURE_BLOCKED
            STATUS_FAILURE_INVALID -> AppInstallationStatus.INSTALL_FAILED_INVALID_APK
            STATUS_FAILURE_CONFLICT -> AppInstallationStatus.INSTALL_STATUS_FAILURE_CONFLICT
            STATUS_FAILURE_STORAGE -> AppInstallationStatus.INSTALL_FAILED_INSUFFICIENT_STORAGE
            // Every incompatibility is reported as an update incompatibility, whether or not the
            // package was already installed.
            STATUS_FAILURE_INCOMPATIBLE -> AppInstallationStatus.INSTALL_FAILED_UPDATE_INCOMPATIBLE
            STATUS_FAILURE_INSTALL_CREATION -> AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            STATUS_FAILURE_INSTALL_OBB -> AppInstallationStatus.INSTALL_STATUS_FAILURE_EXPANSION_PACK_COPY
            STATUS_FAILURE_UNABLE_TO_USE_SAI -> AppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_INSTALLER
            STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER -> {
                AppInstallationStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER
            }
            STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER -> {
                AppInstallationStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER
            }
            STATUS_FAILURE_STORAGE_PERMISSION_DENIED ->
                AppInstallationStatus.INSTALL_STATUS_FAILURE_STORAGE_PERMISSION_DENIED
            else -> AppInstallationStatus.FAILURE
        }
    }

    companion object {

        /**
         * No constant has this code, so fromPackageInstallerStatus(-1) returns STATUS_FAILURE.
         */
        const val NO_INSTALLATION_STATUS = -1

        /**
         * Maps the given status code into a SAI installation status from [PackageInstaller]
         *
         * @param statusCode status code of a SAI installation
         *
         * @return the mapped system Sai installation status corresponding to the given status code
         */
        fun fromPackageInstallerStatus(statusCode: Int): SaiAppInstallationStatus {
            // Scans in declaration order and returns the first match, so if two constants shared a
            // code, the earlier one would win.
            for (i in values().indices) {
                if (values()[i].statusCode == statusCode) {
                    return values()[i]
                }
            }

            // Any unlisted code falls back to STATUS_FAILURE, which toAppInstallationStatus turns
            // into FAILURE.
            return STATUS_FAILURE
        }
    }
}
