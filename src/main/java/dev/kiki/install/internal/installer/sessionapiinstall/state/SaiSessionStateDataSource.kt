/*
 * Gathers session events from two sources and forwards them as SessionState values to registered
 * observers. The commit-status broadcast receiver supplies success, pending confirmation and
 * failure. SaiSessionStateHelper, wrapping the PackageInstaller session callback, supplies created
 * and finished. On Lollipop and later, both sources are registered in init, so building the object
 * starts listening. unregisterCallbacks releases them and clears the observers. An event is
 * forwarded only while the model holder has a model or the session belongs to this app.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.state

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.common.internal.helper.isApiLevelAndUp
import dev.kiki.install.internal.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallModelHolder
import dev.kiki.install.internal.installer.sessionapiinstall.model.SessionState
import dev.kiki.install.internal.installer.sessionapiinstall.model.SessionStatus
import dev.kiki.install.internal.installer.sessionapiinstall.receiver.SessionCommitStatusReceiver
import dev.kiki.install.internal.installer.sessionapiinstall.status.SessionCommitStatusCallback

internal class SaiSessionStateDataSource(
	private val packageInstallerSessionUtils: PackageInstallerSessionUtils,
	private val context: Context,
	private val saiInstallModelHolder: SaiInstallModelHolder
) :
	SessionCommitStatusCallback {
	/**
	 * Because this is a set, adding the same observer twice keeps one entry. Iteration order is
	 * not defined.
	 */
	private val observers = hashSetOf<SessionStateCallback>()
	private var sessionStateHelper: SaiSessionStateHelper? = null

	private val sessionCommitStatusReceiver = SessionCommitStatusReceiver()

	/**
	 * The receiver's callback is set before the receiver is registered, so no broadcast can arrive
	 * while it is null. The helper must exist before registerPackageInstallerCallback runs,
	 * because that method does nothing when the helper is null.
	 */
	init {
		if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
			sessionCommitStatusReceiver.callback = this
			sessionStateHelper = SaiSessionStateHelper(
				context,
				packageInstallerSessionUtils, this::dispatchCallback
			)
			registerPackageInstallerCallback(context)
			registerSessionCommitStatusReceiver(context)
		}
	}

	private fun registerSessionCommitStatusReceiver(context: Context) {
		// From API 33 the flagged overload is used. RECEIVER_NOT_EXPORTED stops broadcasts from
		// other apps from reaching this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(
				sessionCommitStatusReceiver,
				IntentFilter(SessionCommitStatusReceiver.INTENT_FILTER_ACTION),
				Context.RECEIVER_NOT_EXPORTED
			)
		} else {
			context.registerReceiver(
				sessionCommitStatusReceiver,
				IntentFilter(SessionCommitStatusReceiver.INTENT_FILTER_ACTION)
			)
		}
	}

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private fun registerPackageInstallerCallback(context: Context) {
		sessionStateHelper?.registerPackageInstallerCallback(context)
	}

	/**
	 * Maps each SessionStatus kind one-to-one onto its SessionState, renaming
	 * packageInstallerResult to packageInstallerStatusCode. The sessionId argument, not the one
	 * inside the status, is used for the new state.
	 */
	private fun dispatchSessionStatus(
		sessionId: Int,
		sessionStatus: SessionStatus
	) {
		dispatchCallback(
			sessionId, when (sessionStatus) {
				is SessionStatus.Success -> {
					SessionState.Success(
						sessionId = sessionId,
						packageName = sessionStatus.packageName
					)
				}
				is SessionStatus.Failure -> {
					SessionState.Failure(
						sessionId = sessionId,
						packageName = sessionStatus.packageName,
						packageInstallerStatusCode = sessionStatus.packageInstallerResult
					)
				}
				is SessionStatus.NeedUserConfirm -> {
					SessionState.UserConfirmPending(
						sessionId = sessionId,
						packageName = sessionStatus.packageName,
						confirmationIntent = sessionStatus.confirmationIntent
					)
				}
			}
		)
	}

	/**
	 * This is the shared path for broadcast events and for the helper's created and finished
	 * events. Observers are called synchronously on the caller's thread.
	 */
	private fun dispatchCallback(
		sessionId: Int,
		sessionState: SessionState
	) {
		if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP) && isSessionDispatchable(sessionId)) {
			observers.forEach {
				it.onSessionStateChange(sessionId, sessionState)
			}
		}
	}

	/**
	 * Example: with no model held, a session whose id isPackageInstallerSessionUtils does not
	 * report as own is dropped. With a model held, every session id passes.
	 */
	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private fun isSessionDispatchable(sessionId: Int): Boolean {
		return (saiInstallModelHolder.isExists()
				|| packageInstallerSessionUtils.isOwnSession(sessionId))
	}

	fun addObserver(observer: SessionStateCallback) {
		observers.add(observer)
	}

	/**
	 * The three SessionCommitStatusCallback overrides are called by the receiver. Each wraps its
	 * arguments in a SessionStatus and routes it through dispatchSessionStatus.
	 */
	override fun onConfirmationPending(
		sessionId: Int,
		packageName: String?,
		confirmationIntent: Intent
	) {
		dispatchSessionStatus(
			sessionId,
			SessionStatus.NeedUserConfirm(
				sessionId = sessionId,
				packageName = packageName,
				confirmationIntent = confirmationIntent
			)
		)
	}

	override fun onSessionSucceeded(
		sessionId: Int,
		packageName: String?
	) {
		dispatchSessionStatus(
			sessionId, SessionStatus.Success(
				sessionId = sessionId,
				packageName = packageName
			)
		)
	}

	override fun onSessionFailed(
		sessionId: Int,
		packageName: String?,
		packageInstallerResult: Int
	) {
		dispatchSessionStatus(
			sessionId, SessionStatus.Failure(
				sessionId = sessionId,
				packageName = packageName,
				packageInstallerResult = packageInstallerResult
			)
		)
	}

	/**
	 * Call this once per instance. unregisterReceiver throws IllegalArgumentException for a
	 * receiver that is no longer registered.
	 */
	fun unregisterCallbacks() {
		if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
			sessionStateHelper?.unregisterCallback()
			context.unregisterReceiver(sessionCommitStatusReceiver)
		}
		// Observers are cleared on every API level, even where nothing was registered.
		observers.clear()
	}
}
