package dev.kiki.common.internal.ui

import dev.kiki.common.internal.ui.model.UpdateModel

/**
 * One entry of the update sheet's list.
 */
internal sealed class Item {

    /**
     * The empty area above the sheet; a tap on it calls [onClick].
     */
    class EmptyItem(val onClick: () -> Unit) : Item()

    /**
     * Shown while the update info is loading.
     */
    object LoadingItem : Item()

    /**
     * The update card of [model], with its close and release note buttons.
     */
    class DataItem(val model: UpdateModel) : Item() {
        internal var onCloseButtonClicked: () -> Unit = {}
            private set
        internal var onReleaseNoteButtonClicked: () -> Unit = {}
            private set

        fun setOnCloseButtonClicked(listener: () -> Unit) {
            onCloseButtonClicked = listener
        }

        fun setOnReleaseNoteButtonClicked(listener: () -> Unit) {
            onReleaseNoteButtonClicked = listener
        }
    }

    /**
     * Shown when the update info could not be had, with a retry button.
     */
    class ErrorItem(val error: Throwable) : Item() {
        internal var onRetryButtonClicked: () -> Unit = {}
            private set

        fun setOnRetryButtonClicked(listener: () -> Unit) {
            onRetryButtonClicked = listener
        }
    }
}
