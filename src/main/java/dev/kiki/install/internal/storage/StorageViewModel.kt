package dev.kiki.install.internal.storage

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import kotlinx.coroutines.launch

internal class StorageViewModel : ViewModel() {
    private val contextLazy = lazy {
        InstallServiceLocator.servicesMap[Context::class.java.name] as Context
    }
    private val updateStateUseCaseLazy = lazy {
        InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }
    private val context: Context by contextLazy
    private val updateStateUseCase: UpdateStateUseCase by updateStateUseCaseLazy

    /**
     * Opens the system storage screen, where the user frees space, and resets the state to NONE so
     * that the download can be started again. A device without that screen only gets the reset.
     */
    fun onFreeUpSpaceClicked() {
        val intent = Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Nothing to open; the state is still reset below.
        }
        viewModelScope.launch {
            updateStateUseCase.onFreeUpSpaceClicked()
        }
    }
}
