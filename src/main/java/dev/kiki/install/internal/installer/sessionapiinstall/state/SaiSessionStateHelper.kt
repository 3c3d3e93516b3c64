/*
 * Listens to PackageInstaller session lifecycle events and reports each session's creation and
 * finish as SessionState.Created and SessionState.Finished through the function given at
 * construction. The package name for each event is looked up through PackageInstallerSessionUtils
 * when the event arrives. Registration and unregistration use the same sessionCallback instance,
 * so unregisterCallback removes exactly what registerPackageInstallerCallback added. Deciding
 * which sessions are passed on is left to the dispatch function.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.state

import android.content.Context
import android.content.pm.PackageInstaller
import android.os.Build

import androidx.annotation.RequiresApi

import dev.kiki.install.internal.installer.sessionapiinstall.PackageInstallerSessionCallback
import dev.kiki.install.internal.installer.sessionapiinstall.PackageInstallerSessionUtils
import dev.kiki.install.internal.installer.sessionapiinstall.model.SessionState

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class SaiSessionStateHelper(
	private val context: Context,
	private val packageInstallerSessionUtils: PackageInstallerSessionUtils,
	private val dispatchCallbackFunc: (sessionId: Int, sessionState: SessionState) -> Unit
) {
	/**
	 * Created once per helper, so the same object is both registered and later unregistered.
	 */
	private val sessionCallback = createSessionCallback()

	private fun createSessionCallback(): PackageInstaller.SessionCallback {
		// Only creation and finish are forwarded. Other session events produce no dispatch.
		return object : PackageInstallerSessionCallback() {
			override fun onCreated(sessionId: Int) {
				this@SaiSessionStateHelper.onSessionCreated(sessionId)
			}

			override fun onFinished(
				sessionId: Int,
				success: Boolean
			) {
				this@SaiSessionStateHelper.onSessionFinished(sessionId, success)
			}
		}
	}

	private fun onSessionCreated(sessionId: Int) {
		val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
		dispatchCallbackFunc(
			sessionId,
			SessionState.Created(
				sessionId = sessionId,
				packageName = packageName
			)
		)
	}

	private fun onSessionFinished(
		sessionId: Int,
		success: Boolean
	) {
		val packageName = packageInstallerSessionUtils.getSessionPackageName(sessionId)
		dispatchCallbackFunc(
			sessionId,
			SessionState.Finished(
				sessionId = sessionId,
				packageName = packageName,
				isSuccess = success
			)
		)
	}

	/**
	 * This uses the context passed in here, while unregisterCallback uses the constructor's
	 * context.
	 */
	fun registerPackageInstallerCallback(context: Context) {
		context.apply {
			packageManager.packageInstaller.registerSessionCallback(sessionCallback)
		}
	}

	fun unregisterCallback() {
		context.apply {
			packageManager.packageInstaller.unregisterSessionCallback(sessionCallback)
		}
	}
}
