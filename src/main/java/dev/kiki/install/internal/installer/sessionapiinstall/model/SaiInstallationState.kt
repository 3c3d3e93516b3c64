/*
 * Models an install session's stages as a sealed hierarchy of creation, user confirmation, OBB and
 * result states, with Finished wrapping a result. Base-class queries inspect both bare and wrapped
 * results, and toAppInstallationStatus folds them into one AppInstallationStatus.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.model

import android.content.Intent
import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus

internal sealed class SaiInstallationState {

  fun shouldUseLegacyInstall(): Boolean {
    // A bare NeedsLegacyInstaller returns false; only one wrapped in Finished counts.
    return this is Finished && result is NeedsLegacyInstaller
  }

  fun isSucceed(): Boolean {
    // Reads the wrapped result's type, not Finished.isSuccess, so Finished(Failure(...), true) is
    // not a success.
    return (this is Finished && result is Success) || (this is Success)
  }

  fun isFinished(): Boolean {
    return this is Finished
  }

  fun isInstallerFailure(): Boolean {
    // Aborted or dismissed failures are excluded; a Finished wrapping a non-Failure yields null,
    // which is not false, so it returns false.
    return (this is Finished && (result as? Failure)?.isDeclinedByUser() == false) ||
      (this is Failure && !isDeclinedByUser())
  }

  val failureStatus: SaiAppInstallationStatus?
    get() {
      return when {
        // The cast cannot fail, since isInstallerFailure already proved result is a Failure.
        this is Finished && isInstallerFailure() -> (result as Failure).saiAppInstallationStatus
        this is Failure && isInstallerFailure() -> saiAppInstallationStatus
        else -> null
      }
    }

  fun isInstallingOBB(): Boolean {
    return this is ObbInitialize || this is ObbPermissionPending
  }

  fun toAppInstallationStatus(): AppInstallationStatus {
    // Order matters: a Finished wrapping an aborted Failure skips the CANCELLED branch, which
    // matches only a bare Failure, and fails isInstallerFailure, so it maps to UNKNOWN.
    return when {
      isSucceed() -> AppInstallationStatus.SUCCESS
      this is Failure && (isDeclinedByUser() || isDismissed()) -> AppInstallationStatus.CANCELLED
      isInstallerFailure() -> AppInstallationStatus.FAILURE
      else -> AppInstallationStatus.UNKNOWN
    }
  }

  object Initialized : SaiInstallationState()

  data class NeedsLegacyInstaller(
    override val saiAppInstallationStatus: SaiAppInstallationStatus =
      SaiAppInstallationStatus.STATUS_FAILURE_SWITCH_TO_LEGACY_INSTALLER,
  ) : SaiInstallationState(), SaiResultState

  data class Created(
    val sessionId: Int,
  ) : SaiInstallationState()

  data class UserConfirmPending(
    val sessionId: Int,
    val confirmationIntent: Intent,
    val committedSessionProgress: Int,
  ) : SaiInstallationState()

  data class UserConfirmed(val sessionId: Int) : SaiInstallationState()

  data class Success(
    override val saiAppInstallationStatus: SaiAppInstallationStatus = SaiAppInstallationStatus.STATUS_SUCCESS,
  ) : SaiInstallationState(), SaiResultState

  data class Failure(
    val sessionId: Int,
    override val saiAppInstallationStatus: SaiAppInstallationStatus,
  ) : SaiInstallationState(),
    SaiResultState {

    fun isDeclinedByUser(): Boolean {
      // Dismissal counts as a decline, so dismissed failures are never installer failures.
      return saiAppInstallationStatus == SaiAppInstallationStatus.STATUS_FAILURE_ABORTED || isDismissed()
    }

    fun isDismissed(): Boolean {
      return saiAppInstallationStatus == SaiAppInstallationStatus.STATUS_FAILURE_DISMISSED
    }
  }

  object ObbInitialize : SaiInstallationState()

  object ObbPermissionPending : SaiInstallationState()

  data class Finished(
    val result: SaiInstallationState,
    val isSuccess: Boolean,
  ) : SaiInstallationState() {
    fun isInstallationDismissed(): Boolean {
      return (result as? Failure)?.isDismissed() == true
    }
  }
}
