package dev.kiki.install.internal.installer.sessionapiinstall.status

import android.content.Intent

/**
 * What the status broadcast of a committed session reports.
 */
internal interface SessionCommitStatusCallback {
    fun onConfirmationPending(sessionId: Int, packageName: String?, confirmationIntent: Intent)

    fun onSessionSucceeded(sessionId: Int, packageName: String?)

    fun onSessionFailed(sessionId: Int, packageName: String?, packageInstallerResult: Int)
}
