package dev.kiki.common.internal.helper

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * One ViewModelStore for the whole process. Screens and services that take their view models
 * from it share the same instances, which outlive any one screen.
 */
internal class AppViewModelStoreOwner : ViewModelStoreOwner {
    private val store = ViewModelStore()

    override fun getViewModelStore(): ViewModelStore = store
}
