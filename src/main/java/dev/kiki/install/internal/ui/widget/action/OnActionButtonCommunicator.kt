package dev.kiki.install.internal.ui.widget.action

/**
 * Callbacks for action button clicks
 */
internal interface OnActionButtonCommunicator {

    fun onPrimaryActionButtonClicked()

    fun onDownloadActionButtonClicked()

    fun onFreeUpStorageButtonClicked()

}
