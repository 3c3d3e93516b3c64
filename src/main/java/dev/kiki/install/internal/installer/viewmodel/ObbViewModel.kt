/*
 * Builds an OBB installation from a download model on the IO dispatcher and hands it to the
 * session-install repository. All three services come lazily from the service locator.
 */
package dev.kiki.install.internal.installer.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.installer.obb.ObbRepository
import dev.kiki.install.internal.installer.sessionapiinstall.SaiInstallRepository
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import kotlinx.coroutines.launch

internal class ObbViewModel : ViewModel() {
  // Services are looked up in the locator's map by their class name.
  private val saiRepositoryLazy = lazy {
    InstallServiceLocator.servicesMap[SaiInstallRepository::class.java.name] as SaiInstallRepository
  }
  private val obbRepositoryLazy = lazy {
    InstallServiceLocator.servicesMap[ObbRepository::class.java.name] as ObbRepository
  }
  private val dispatchersLazy = lazy {
    InstallServiceLocator.servicesMap[GlobalDispatchers::class.java.name] as GlobalDispatchers
  }
  /**
   * Each lookup and cast runs once, on first read. The service must be registered by then, or the
   * cast throws.
   */
  private inline val saiRepository get() = saiRepositoryLazy.value
  private inline val obbRepository get() = obbRepositoryLazy.value
  private inline val dispatchers get() = dispatchersLazy.value

  fun onObbInitialized(appDownloadModel: AppDownloaderModel) {
    // Tied to viewModelScope, so clearing the ViewModel cancels any pending creation or status
    // report.
    viewModelScope.launch(dispatchers.IO) {
      val obbInstallation = obbRepository
        .createObbInstallation(appDownloadModel)
      saiRepository.onObbInstallStatusChange(obbInstallation)
    }
  }
}
