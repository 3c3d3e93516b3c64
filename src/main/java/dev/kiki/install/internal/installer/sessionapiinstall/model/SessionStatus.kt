/*
 * Models the three outcomes a package-installer session can report, each carrying the session id
 * and a package name that may be null.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.model

import android.content.Intent

internal sealed class SessionStatus {
  data class Success(
    val sessionId: Int,
    val packageName: String?
  ) : SessionStatus()

  data class Failure(
    val sessionId: Int,
    val packageName: String?,
    val packageInstallerResult: Int
  ) : SessionStatus()

  data class NeedUserConfirm(
    val sessionId: Int,
    val packageName: String?,
    val confirmationIntent: Intent
  ) : SessionStatus()
}
