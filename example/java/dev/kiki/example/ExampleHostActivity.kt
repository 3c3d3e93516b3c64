/*
 * Drives an in-app update from a host activity. onCreate registers a listener and asks for the
 * update info. On success, it keeps the info and starts the update flow with true when the
 * released version code is above the installed one. The listener prints every event. On a
 * DOWNLOADED status, it installs the kept info and then clears it. onDestroy unregisters the
 * listener.
 */
package dev.kiki.example

import android.app.Activity
import android.os.Bundle
import dev.kiki.common.UpdateInfo
import dev.kiki.install.AppInstallManager
import dev.kiki.install.UpdateStateListener
import dev.kiki.install.UpdateStatus
import dev.kiki.install.model.UpdateInfoResult
import dev.kiki.install.model.fold

/**
 * The host app's part of an in-app update: ask for the update info, download it without UI, and
 * install it once it is downloaded, printing what the listener hears.
 */
class ExampleHostActivity : Activity() {

    /**
     * Null until checkUpdateInfo succeeds; the listener reads it on DOWNLOADED and sets it back to
     * null.
     */
    private var updateInfo: UpdateInfo? = null

    private val listener = object : UpdateStateListener {
        override fun onGetUpdateInfo(result: UpdateInfoResult) = result.fold(
            ifSuccess = { println("listener: update info, version ${it.versionName}") },
            ifFailure = { println("listener: update info failed: $it") },
        )

        override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
            println("listener: status $updateStatus")
            // Once: the install checks the downloaded files again, which reports DOWNLOADED again.
            if (updateStatus == UpdateStatus.DOWNLOADED) {
                updateInfo?.let { AppInstallManager.installIfDownloadCompleted(it) }
                updateInfo = null
            }
        }

        override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) =
            println("listener: downloaded $bytesDownloaded of $totalBytesToDownload bytes")

        override fun onUpdateErrorHappened(errorCode: Int) = println("listener: error $errorCode")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before checkUpdateInfo, so the listener is in place before startUpdateFlow
        // can run.
        AppInstallManager.registerListener(listener)
        AppInstallManager.checkUpdateInfo { callback ->
            callback.onSuccess { info ->
                println("host: ${info.versionName} (${info.versionCode}): ${info.releaseNote}")
                updateInfo = info
                // isUpdateAvailable compares the released versionCode with the installed one:
                // released 12 over installed 11 starts the flow, and equal codes do not.
                if (info.isUpdateAvailable(this)) AppInstallManager.startUpdateFlow(true)
            }
            callback.onFailed { println("host: no update info: $it") }
        }
    }

    override fun onDestroy() {
        AppInstallManager.unregisterListener(listener)
        super.onDestroy()
    }
}
