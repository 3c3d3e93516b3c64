/*
 * Drives an app install through the Android PackageInstaller session API and falls back to a
 * legacy installer when that route cannot be used. startInstallation stores the model in
 * saiInstallModelHolder and optionally waits for OBB files to be moved. On an IO coroutine it then
 * finds the APK files, merges them into a new session and commits it with a broadcast
 * PendingIntent. Session and OBB callbacks come back through onSessionStateChange and
 * onObbInstallStatusChange. They are turned into SaiInstallationState values and pushed to
 * saiInstallStateDataSource, normally ending in a Finished wrapper. The model holder is the shared
 * state these handlers read, and several of them do nothing once it has been removed.
 */
package dev.kiki.install.internal.installer.sessionapiinstall

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.common.internal.extension.isAbleToLaunch
import dev.kiki.common.internal.helper.GlobalDispatchers
import dev.kiki.common.internal.helper.isApiLevelAndUp
import dev.kiki.install.internal.installer.apksource.DefaultApkSource
import dev.kiki.install.internal.installer.apksource.SimpleFileDescriptor
import dev.kiki.install.internal.installer.model.AppDownloaderModel
import dev.kiki.install.internal.installer.obb.ObbFileDataSource
import dev.kiki.install.internal.installer.obb.ObbInstallCallback
import dev.kiki.install.internal.installer.obb.ObbInstallationStatus
import dev.kiki.install.internal.installer.sessionapiinstall.exception.ApkMergeException
import dev.kiki.install.internal.installer.sessionapiinstall.exception.ApkNotFoundException
import dev.kiki.install.internal.installer.sessionapiinstall.exception.DisabledSaiUsageException
import dev.kiki.install.internal.installer.sessionapiinstall.exception.InstallModelNotFoundException
import dev.kiki.install.internal.installer.sessionapiinstall.exception.ProgressNotFoundException
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiAppInstallationStatus
import dev.kiki.install.internal.installer.sessionapiinstall.model.SaiInstallationState
import dev.kiki.install.internal.installer.sessionapiinstall.model.SessionState
import dev.kiki.install.internal.installer.sessionapiinstall.progress.SaiInstallProgressDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.receiver.SessionCommitStatusReceiver
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiInstallStateDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.state.SaiSessionStateDataSource
import dev.kiki.install.internal.installer.sessionapiinstall.state.SessionStateCallback
import java.io.File
import java.io.IOException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * Acts as both the session-state observer and the OBB callback, so one instance must outlive the
 * whole install for those events to be handled.
 */
internal class SaiInstallRepository(
    private val context: Context,
    private val obbFileDataSource: ObbFileDataSource,
    private val saiInstallProgressDataSource: SaiInstallProgressDataSource,
    private val saiInstallStateDataSource: SaiInstallStateDataSource,
    private val saiInstallFileDataSource: SaiInstallFileDataSource,
    private val saiInstallModelHolder: SaiInstallModelHolder,
    private val globalDispatchers: GlobalDispatchers,
    private val packageInstallerSessionUtils: PackageInstallerSessionUtils,
    private val saiSessionStateDataSource: SaiSessionStateDataSource,
    private val saiInstallLocalDataSource: SaiInstallLocalDataSource
) : SessionStateCallback, ObbInstallCallback {

    companion object {
        /**
         * A sentinel for "no session or progress known"; failSession always turns it into a plain
         * Failure and never a legacy fallback.
         */
        const val SESSION_NONE_COMMIT = -1
    }

    init {
        // Session callbacks are only wired up from API 21; below that isAbleToUseSessionApi is
        // false too, so no session is ever opened.
        if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            saiSessionStateDataSource.addObserver(this)
        }
    }

    private val scope = MainScope()

    /**
     * Seeded from the persisted flag; disableSai clears both this field and the persisted value.
     */
    private var sessionApiAvailable: Boolean = saiInstallLocalDataSource.isSaiInstallerAvailable

    /**
     * Serialises startInstallation and fallbackToLegacy so model setup and fallback cannot
     * interleave; the coroutine launched in startInstallation runs outside it.
     */
    private val lock = Any()

    private fun handleSuccess() {
        finishInstallation(SaiInstallationState.Success())
    }

    @SuppressLint("NewApi")
    private fun handleSessionFailure(sessionId: Int, sessionState: SessionState.Failure) {
        val model = saiInstallModelHolder.getSessionsInstallationModel() ?: return
        val state = if (sessionState.packageInstallerStatusCode == SaiAppInstallationStatus.STATUS_FAILURE.statusCode && !model.appDownloaderModel.isAppBundle) {
            SaiInstallationState.NeedsLegacyInstaller()
        } else {
            SaiInstallationState.Failure(sessionId, SaiAppInstallationStatus.fromPackageInstallerStatus(sessionState.packageInstallerStatusCode))
        }
        finishInstallation(state)
    }

    private fun handleUserConfirmPending(sessionId: Int, confirmationIntent: Intent) {
        // SESSION_NONE_COMMIT makes isUserConfirmDismissed throw ProgressNotFoundException.
        val progress = saiInstallModelHolder.getSessionsInstallationModel()?.progress ?: SESSION_NONE_COMMIT
        // If no activity can handle the confirmation intent, the fallback also disables SAI and
        // unregisters callbacks, so no UserConfirmPending state is published.
        val state = if (confirmationIntent.isAbleToLaunch(context)) {
            SaiInstallationState.UserConfirmPending(sessionId, confirmationIntent, progress)
        } else {
            fallbackToLegacy()
            return
        }
        saiInstallStateDataSource.changeInstallState(state)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleSessionCreated(packageName: String?, sessionId: Int) {
        val state = if (updateModelSessionId(packageName, sessionId)) {
            SaiInstallationState.Created(sessionId)
        } else {
            SaiInstallationState.Failure(sessionId, SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION)
        }

        saiInstallStateDataSource.changeInstallState(state)
        if (state is SaiInstallationState.Failure) {
            finishInstallation(state)
        }
    }

    /**
     * Runs after a successful OBB move and reruns the normal install decision with the stored
     * model.
     */
    private fun retryInstallation() {
        // failSession returns Unit, so this both reports the missing model and exits.
        val model = saiInstallModelHolder.getSessionsInstallationModel()?.appDownloaderModel
            ?: return failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            )
        scope.launch(globalDispatchers.IO) {
            runInstallation(model, ::tryForInstallation)
        }
    }

    private fun failInstallation(status: SaiAppInstallationStatus) {
        // Uses the session id already stored on the model, and does nothing when no model is held.
        val model = saiInstallModelHolder.getSessionsInstallationModel() ?: return
        val state = SaiInstallationState.Failure(model.sessionId, status)
        saiInstallStateDataSource.changeInstallState(state)
        finishInstallation(state)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun updateModelSessionId(packageName: String?, sessionId: Int): Boolean {
        val name = packageInstallerSessionUtils.retrievePackageName(packageName, sessionId)
        // A null or blank name makes handleSessionCreated report STATUS_FAILURE_INSTALL_CREATION.
        if (name.isNullOrBlank()) return false
        return saiInstallModelHolder.updateModel { this.sessionId = sessionId }
    }

    /**
     * Decides between failing and falling back. For example, sessionId 12 on a non-bundle gives
     * NeedsLegacyInstaller, while sessionId 12 on a bundle, or SESSION_NONE_COMMIT for any model,
     * gives Failure. A real id with no model also gives NeedsLegacyInstaller.
     */
    private fun failSession(sessionId: Int, status: SaiAppInstallationStatus) {
        val state = if (sessionId == SESSION_NONE_COMMIT) {
            SaiInstallationState.Failure(sessionId, status)
        } else {
            val model = saiInstallModelHolder.getSessionsInstallationModel()?.appDownloaderModel
            if (model != null && model.isAppBundle) {
                SaiInstallationState.Failure(sessionId, status)
            } else {
                SaiInstallationState.NeedsLegacyInstaller()
            }
        }
        saiInstallStateDataSource.changeInstallState(state)
        finishInstallation(state)
    }

    /**
     * Only publishes ObbInitialize; the install continues when onObbInstallStatusChange reports
     * STATUS_SUCCESS and retryInstallation runs.
     */
    private fun startObbInstallation(appDownloadModel: AppDownloaderModel) {
        saiInstallStateDataSource.changeInstallState(SaiInstallationState.ObbInitialize)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private fun openPackageInstallerSession(packageName: String): PackageInstaller.Session {
        // createSession returns a session id for a full install of the given package, and
        // openSession turns it into a writable session.
        val packageInstaller = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(packageName)
            }

        return packageInstaller.openSession(packageInstaller.createSession(params))
    }

    private fun disableSai() {
        this.sessionApiAvailable = false
        saiInstallLocalDataSource.setSaiDisable()
    }

    /**
     * Bundles cannot go through the legacy installer, so they fail; single APKs finish with
     * NeedsLegacyInstaller. SAI is disabled and callbacks are removed even when no model is held.
     */
    private fun fallbackToLegacy() {
        synchronized(lock) {
            val model = saiInstallModelHolder.getSessionsInstallationModel()
            if (model != null) {
                if (model.appDownloaderModel.isAppBundle) {
                    failSession(
                        SESSION_NONE_COMMIT,
                        SaiAppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI
                    )
                } else finishInstallation(SaiInstallationState.NeedsLegacyInstaller())
            }
            disableSai()
            unregisterCallbacks()
        }
    }

    private fun unregisterCallbacks() {
        saiInstallProgressDataSource.unregisterCallbacks()
        saiSessionStateDataSource.unregisterCallbacks()
    }

    /**
     * Leftover sessions are abandoned first, and the model is set before onInitialize so that
     * callback already sees it.
     */
    fun startInstallation(
        model: AppDownloaderModel,
        onInitialize: (AppDownloaderModel) -> Unit
    ) {
        synchronized(lock) {
            if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
                packageInstallerSessionUtils.abandonSessionsIfExists()
            }

            saiInstallModelHolder.setModel(model)
            onInitialize(model)

            scope.launch(globalDispatchers.IO) {
                // With OBB files pending, only ObbInitialize is published here; the APK install
                // waits for the OBB status callback.
                if (hasObbFilesToMove(model)) {
                    runInstallation(model, ::startObbInstallation)
                } else {
                    runInstallation(model, ::tryForInstallation)
                }
            }
        }
    }

    /**
     * Maps the known exceptions to failSession with SESSION_NONE_COMMIT: DisabledSaiUsageException
     * gives STATUS_FAILURE_UNABLE_TO_USE_SAI and the rest give STATUS_FAILURE_INSTALL_CREATION.
     * Any other exception propagates.
     */
    private suspend fun runInstallation(
        model: AppDownloaderModel,
        installationMethod: suspend (AppDownloaderModel) -> Unit
    ) {
        try {
            installationMethod(model)
        } catch (exception: DisabledSaiUsageException) {
            failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_SAI
            )
        } catch (exception: ApkMergeException) {
            failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            )
        } catch (exception: ApkNotFoundException) {
            failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            )
        } catch (exception: IOException) {
            failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            )
        }
    }

    /**
     * Decision order: a non-bundle that should not use SAI is forced to legacy. If the session API
     * is unavailable, a bundle throws and a single APK goes to legacy. Otherwise the session API
     * is used.
     */
    suspend fun tryForInstallation(appDownloadModel: AppDownloaderModel) {
        if (!appDownloadModel.shouldUseSaiInstaller() && !appDownloadModel.isAppBundle) {
            finishInstallation(
                SaiInstallationState.NeedsLegacyInstaller(
                    SaiAppInstallationStatus.STATUS_FAILURE_FORCED_TO_SWITCH_TO_LEGACY_INSTALLER
                )
            )
        } else if (!isAbleToUseSessionApi()) {
            if (appDownloadModel.isAppBundle) {
                throw DisabledSaiUsageException("sai is not able to install package.")
            } else finishInstallation(SaiInstallationState.NeedsLegacyInstaller())
        } else {
            // The API 21 requirement is met because isAbleToUseSessionApi includes that check.
            installWithSessionApi(appDownloadModel)
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private suspend fun installWithSessionApi(model: AppDownloaderModel) {
        val files = withContext(globalDispatchers.IO) {
            // The file lookup runs on the IO dispatcher, since the caller may be on any context.
            saiInstallFileDataSource.getApkFiles(model.getSplitNames())
        }
        // For bundles the stored splits are removed before the exception, which runInstallation
        // reports as STATUS_FAILURE_INSTALL_CREATION.
        if (files.isNullOrEmpty()) {
            if (model.isAppBundle) {
                saiInstallFileDataSource.removeSplits()
            }

            throw ApkNotFoundException("apk files not found. packageName")
        }

        mergeAndCommit(context.packageName, files)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    private suspend fun mergeAndCommit(packageName: String, apkFiles: List<File>) {
        // Each file is wrapped in a SimpleFileDescriptor so the merge step reads them through one
        // DefaultApkSource.
        val apkSource = DefaultApkSource(apkFiles.mapTo(mutableListOf()) { SimpleFileDescriptor(it) })

        val session = openPackageInstallerSession(packageName)

        // The merge writes the APKs into the open session; a false result becomes
        // ApkMergeException, which is reported as STATUS_FAILURE_INSTALL_CREATION.
        val mergingOperationResult = saiInstallFileDataSource.mergeApkFiles(session, apkSource)
        if (mergingOperationResult) {
            commitPackageInstallerSession(session)
        } else {
            throw ApkMergeException("merge result failure. packageName : $packageName")
        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onSessionStateChange(
        sessionId: Int,
        sessionState: SessionState,
    ) {
        // Each handled state leads to at most one published end state; states not listed here are
        // ignored.
        when (sessionState) {
            is SessionState.Failure -> {
                handleSessionFailure(sessionId, sessionState)
            }
            is SessionState.Success -> {
                handleSuccess()
            }
            is SessionState.UserConfirmPending -> {
                handleUserConfirmPending(sessionId, sessionState.confirmationIntent)
            }
            is SessionState.Created -> {
                handleSessionCreated(sessionState.packageName, sessionId)
            }
            else -> Unit
        }
    }

    override fun onObbInstallStatusChange(obbInstallationStatus: ObbInstallationStatus) {
        // Missing permission only publishes ObbPermissionPending without finishing, so the install
        // can still continue after a later STATUS_SUCCESS.
        when (obbInstallationStatus) {
            ObbInstallationStatus.STATUS_FAILURE ->
                failInstallation(SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_OBB)
            ObbInstallationStatus.STATUS_FAILURE_NO_PERMISSION ->
                saiInstallStateDataSource.changeInstallState(SaiInstallationState.ObbPermissionPending)
            ObbInstallationStatus.STATUS_SUCCESS -> retryInstallation()
            else -> Unit
        }
    }

    private suspend fun hasObbFilesToMove(appDownloadModel: AppDownloaderModel) =
        obbFileDataSource.hasObbFilesToMove(appDownloadModel)

    /**
     * Reports the failure first, then abandons any session the installer may still hold.
     */
    fun onInstallationStateListenFailure() {
        failSession(SESSION_NONE_COMMIT, SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION)
        if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            packageInstallerSessionUtils.abandonSessionsIfExists()
        }
    }

    /**
     * If the install is not already Finished, an aborted Failure wrapped in Finished is published
     * before the model is dropped, so listeners always see an end state.
     */
    fun clearInstallation() {
        saiInstallModelHolder.getSessionsInstallationModel()?.let {
            if (it.state !is SaiInstallationState.Finished) {
                val state = SaiInstallationState.Finished(
                    SaiInstallationState.Failure(
                        sessionId = it.sessionId,
                        saiAppInstallationStatus = SaiAppInstallationStatus.STATUS_FAILURE_ABORTED
                    ),
                    isSuccess = false
                )
                saiInstallStateDataSource.changeInstallState(state)
            }

            saiInstallModelHolder.removeModel()
        }

        if (isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP)) {
            packageInstallerSessionUtils.abandonSessionsIfExists()
        }
    }

    /**
     * Called when the confirmation screen returns. The dismissal check runs on IO, and any
     * exception goes to failSession with the real id, which sends a non-bundle to the legacy
     * installer.
     */
    fun onInstallationConfirmResultByUser() {
        val model = saiInstallModelHolder.getSessionsInstallationModel()

        val sessionId = model?.sessionId ?: run {
            failSession(
                SESSION_NONE_COMMIT,
                SaiAppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION
            )
            return
        }

        scope.launch(globalDispatchers.IO) {
            try {
                if (isUserConfirmDismissed()) {
                    handleDismissed(sessionId)
                } else markUserConfirmed(sessionId)
            } catch (exception: Exception) {
                failSession(sessionId, SaiAppInstallationStatus.STATUS_FAILURE)
            }
        }
    }

    private suspend fun handleDismissed(sessionId: Int) {
        val state = SaiInstallationState.Failure(sessionId, SaiAppInstallationStatus.STATUS_FAILURE_DISMISSED)
        // finishInstallation is moved to the main dispatcher because this runs on the IO
        // coroutine.
        withContext(globalDispatchers.main) {
            finishInstallation(state)
        }
    }

    // The prompt counts as dismissed when no further progress arrives before the timeout.
    private suspend fun isUserConfirmDismissed(): Boolean {
        val model = saiInstallModelHolder.getSessionsInstallationModel()
            ?: throw InstallModelNotFoundException("No model found for package name")

        // Any state other than UserConfirmPending is treated as confirmed rather than dismissed.
        val state = model.state as? SaiInstallationState.UserConfirmPending ?: return false
        if (state.committedSessionProgress == SESSION_NONE_COMMIT) {
            throw ProgressNotFoundException("No progress data found for package name")
        }

        // For example, if the committed progress is 40 and the flow emits 55 within 4000 ms, the
        // block returns false. If nothing above 40 arrives in time, withTimeoutOrNull yields null
        // and the result is true.
        return withTimeoutOrNull(4000L) {
            model.progressFlow.filter { it > state.committedSessionProgress }.first()
            false
        } ?: true
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    fun commitPackageInstallerSession(session: PackageInstaller.Session) {
        val intent = Intent(SessionCommitStatusReceiver.INTENT_FILTER_ACTION)
        // Android 14 refuses a mutable PendingIntent on an implicit intent; the package keeps the
        // status broadcast inside this app.
        intent.setPackage(context.packageName)

        // From API 23 the intent is mutable so the installer can add its status extras. With
        // request code 0 and FLAG_UPDATE_CURRENT, each commit updates the same PendingIntent.
        val flags = if (isApiLevelAndUp(Build.VERSION_CODES.M)) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            0
        }

        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            flags
        )

        session.commit(pendingIntent.intentSender)
        session.close()
    }

    /**
     * Both the platform level and the runtime flag must allow it; disableSai turns this false for
     * the rest of this instance's life.
     */
    fun isAbleToUseSessionApi(): Boolean = isApiLevelAndUp(Build.VERSION_CODES.LOLLIPOP) && sessionApiAvailable

    fun appIsForcedToLegacyInstaller(): Boolean {
        val model = saiInstallModelHolder.getSessionsInstallationModel()
        // Returns false when no model or no state is held.
        return model?.state?.shouldUseLegacyInstall() ?: false
    }

    /**
     * Every end result goes through here wrapped in Finished. On success clearInstallation then
     * sees a Finished state, so it skips the aborted event and only removes the model and abandons
     * sessions.
     */
    private fun finishInstallation(installationState: SaiInstallationState) {
        saiInstallStateDataSource.changeInstallState(
            SaiInstallationState.Finished(
                installationState,
                isSuccess = installationState.isSucceed()
            )
        )

        if (installationState.isSucceed()) clearInstallation()
    }

    private fun markUserConfirmed(sessionId: Int) {
        // A missing or Finished state is left alone, so a late confirmation cannot overwrite an
        // end result.
        val currentState = saiInstallStateDataSource.installationState ?: return
        if (currentState is SaiInstallationState.Finished) {
            return
        }

        saiInstallStateDataSource.changeInstallState(SaiInstallationState.UserConfirmed(sessionId))
    }
}
