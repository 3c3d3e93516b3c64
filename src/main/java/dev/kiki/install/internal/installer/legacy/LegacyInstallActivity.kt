package dev.kiki.install.internal.installer.legacy

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.content.FileProvider
import dev.kiki.install.internal.alias.RequestCode
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.sessionapiinstall.AppInstallationStatus
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.DownloadableEntity
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Hands the downloaded APK to the system package installer and reports its result to
 * UpdateStateUseCase: installed, failed with the installer's error code, or canceled.
 */
internal class LegacyInstallActivity : Activity() {

    private val updateStateUseCase: UpdateStateUseCase by lazy {
        InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A re-created activity has already started the installer; its result still arrives.
        if (savedInstanceState != null) return

        val apkFile = intent.getStringExtra(APK_PATH_KEY)?.let(::File)?.takeIf(File::isFile)
        if (apkFile == null) {
            finishWith { onInstallFailed(AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION.statusCode) }
            return
        }
        try {
            startActivityForResult(createInstallerIntent(apkFile), RequestCode.LEGACY_INSTALL)
        } catch (e: ActivityNotFoundException) {
            finishWith { onInstallFailed(AppInstallationStatus.STATUS_FAILURE_UNABLE_TO_USE_INSTALLER.statusCode) }
        } catch (e: IllegalArgumentException) {
            // The file is outside the folders KikiFileProvider shares.
            finishWith { onInstallFailed(AppInstallationStatus.STATUS_FAILURE_INSTALL_CREATION.statusCode) }
        }
    }

    /**
     * From Android 7 the installer reads the APK through KikiFileProvider; older installers take
     * only file URIs.
     */
    private fun createInstallerIntent(apkFile: File): Intent {
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "$packageName$AUTHORITY_SUFFIX", apkFile)
        } else {
            Uri.fromFile(apkFile)
        }
        return Intent(Intent.ACTION_INSTALL_PACKAGE)
            .setDataAndType(uri, APK_MIME_TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .putExtra(Intent.EXTRA_RETURN_RESULT, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != RequestCode.LEGACY_INSTALL) return
        finishWith {
            when (resultCode) {
                RESULT_OK -> onInstallFinished()
                RESULT_FIRST_USER -> onInstallFailed(
                    data?.getIntExtra(EXTRA_INSTALL_RESULT, AppInstallationStatus.FAILURE.statusCode)
                        ?: AppInstallationStatus.FAILURE.statusCode
                )
                else -> onInstallCanceled()
            }
        }
    }

    /**
     * The report runs on a scope that outlives this activity, which finishes at once.
     */
    private fun finishWith(report: suspend UpdateStateUseCase.() -> Unit) {
        val useCase = updateStateUseCase
        reportScope.launch { useCase.report() }
        finish()
    }

    companion object {
        private const val APK_PATH_KEY = "apk_path"
        private const val EXTRA_INSTALL_RESULT = "android.intent.extra.INSTALL_RESULT"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val AUTHORITY_SUFFIX = ".kikifileprovider"

        private val reportScope = MainScope()

        /**
         * Installs the entity's downloaded file. From a context that is not an Activity the
         * screen starts in a new task.
         */
        internal fun getInstallIntent(context: Context, downloadableEntity: DownloadableEntity): Intent =
            Intent(context, LegacyInstallActivity::class.java).apply {
                putExtra(APK_PATH_KEY, downloadableEntity.getExternalFile(context)?.absolutePath)
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
    }
}
