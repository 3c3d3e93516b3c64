/*
 * Implemented by observers added to SaiSessionStateDataSource. It is called with the session id
 * and the new SessionState for each forwarded event.
 */
package dev.kiki.install.internal.installer.sessionapiinstall.state

import dev.kiki.install.internal.installer.sessionapiinstall.model.SessionState

internal interface SessionStateCallback {
	fun onSessionStateChange(
		sessionId: Int,
		sessionState: SessionState
	)
}
