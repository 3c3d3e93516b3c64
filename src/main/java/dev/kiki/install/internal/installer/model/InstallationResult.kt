/*
 * An install outcome: Succeed sets run-button visibility itself, while Failure carries a status
 * code and always hides the button.
 */
package dev.kiki.install.internal.installer.model

sealed class InstallationResult {

    abstract val isRunButtonVisible: Boolean

    data class Succeed(
        override val isRunButtonVisible: Boolean
    ) : InstallationResult()

    data class Failure(
        val statusCode: Int
    ) : InstallationResult() {

        override val isRunButtonVisible: Boolean
            get() = false
    }
}
