/*
 * Names two install-service actions, each carrying a lowercase string identifier.
 */
package dev.kiki.install.internal.installer.action

internal enum class InstallServiceAction(val actionName: String) {
    CREATE_INSTALL_ACTION("create_install_action"),
    CANCEL_INSTALL_ACTION("cancel_install_action")
}
