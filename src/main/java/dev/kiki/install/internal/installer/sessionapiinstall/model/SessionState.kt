/*
 * Plain holders for install session events, each carrying the session id and a nullable package
 * name; Failure adds the raw package-installer status code and Finished a success flag.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.model

import android.content.Intent

sealed class SessionState {
  class Created(val sessionId: Int, val packageName: String?) :
    SessionState()

  class UserConfirmPending(val sessionId: Int, val packageName: String?, val confirmationIntent: Intent) :
    SessionState()

  class Failure(
    val sessionId: Int,
    val packageName: String?,
    val packageInstallerStatusCode: Int,
  ) :
    SessionState()

  class Success(val sessionId: Int, val packageName: String?) :
    SessionState()

  class Finished(val sessionId: Int, val packageName: String?, val isSuccess: Boolean) :
    SessionState()
}
