/*
 * Turns a PackageInstaller commit-status broadcast into one call on the attached
 * SessionCommitStatusCallback: success, pending user confirmation, or failure with a status code.
 * The callback must be set before matching broadcasts arrive. While it is null, each broadcast is
 * read and then dropped. INTENT_FILTER_ACTION is the action the receiver is registered for.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.install.internal.installer.sessionapiinstall.status.SessionCommitStatusCallback

/**
 * Broadcast receiver to capture the status of the
 * [android.content.pm.PackageInstaller.Session]
 */
internal class SessionCommitStatusReceiver : BroadcastReceiver() {
	var callback: SessionCommitStatusCallback? = null

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	override fun onReceive(
		context: Context?,
		intent: Intent?
	) {
		// A null intent is ignored, and no callback is made.
		intent ?: return
		// A missing status extra yields the fallback value. That value matches neither handled
		// branch, so it is reported as a failure carrying that value.
		val status = intent.getIntExtra(
			PackageInstaller.EXTRA_STATUS,
			-999
		)
		val sessionId = intent.getIntExtra(
			PackageInstaller.EXTRA_SESSION_ID,
			PackageInstaller.SessionInfo.INVALID_ID
		)
		// This is the receiving context's own package name, not a value read from the intent. It
		// is null when the context is null.
		val packageName = context?.packageName
		val confirmationIntent = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
		when (status) {
			PackageInstaller.STATUS_SUCCESS -> {
				callback?.onSessionSucceeded(
					sessionId = sessionId,
					packageName = packageName
				)
			}
			PackageInstaller.STATUS_PENDING_USER_ACTION -> {
				confirmationIntent?.let {
					callback?.onConfirmationPending(
						sessionId = sessionId,
						packageName = packageName,
						confirmationIntent = it
					)
				} ?: run {
					callback?.onSessionFailed(
						sessionId = sessionId,
						packageName = packageName,
						packageInstallerResult = PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
					)
				}
			}
			else -> {
				callback?.onSessionFailed(
					sessionId = sessionId,
					packageName = packageName,
					packageInstallerResult = status
				)
			}
		}
	}

	companion object {
		const val INTENT_FILTER_ACTION = "action.ACTION_INSTALLER_EVENT"
	}
}
