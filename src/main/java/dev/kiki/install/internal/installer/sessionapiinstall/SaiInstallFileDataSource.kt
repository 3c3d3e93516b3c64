/*
 * Copies each APK from an ApkSource into a PackageInstaller session as a numbered entry, and
 * reports staging progress as the share of the source's total length written so far. It returns
 * whether the whole copy finished. It also fetches downloaded APK or split files and deletes
 * downloaded splits through DownloadFileSystemHelper.
 */
package dev.kiki.install.internal.installer.sessionapiinstall

import android.content.pm.PackageInstaller
import android.os.Build
import androidx.annotation.RequiresApi
import dev.kiki.install.internal.installer.apksource.ApkSource
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import java.io.File

internal class SaiInstallFileDataSource(
    private val downloadFileSystemHelper: DownloadFileSystemHelper,
) {
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    suspend fun mergeApkFiles(session: PackageInstaller.Session, apkSource: ApkSource): Boolean {
        // Full bundle download size
        val downloadTotalSize = apkSource.sourceLength

        // Bytes written into the session so far
        var downloadedSize = 0L

        // Names the session entries in pop order: the first APK becomes "0.apk", the next "1.apk",
        // because the index is formatted and then incremented.
        var i = 0
        session.setStagingProgress(0F)

        // Any failure while copying counts as an unsuccessful merge
        return runCatching {
            while (apkSource.hasNextApk()) {
                apkSource.popApk()
                apkSource.openApkInputStream().use { apkInputStream ->
                    val apkSize = apkSource.apkLength ?: 0L

                    // Because use and runCatching are inline, this return leaves mergeApkFiles at
                    // once with false and skips the final progress update; an unknown length
                    // counts as zero.
                    if (apkInputStream == null || apkSize == 0L) {
                        return false
                    }

                    val outputStream = session.openWrite(String.format(APK_FORMAT, i++), 0, apkSize)
                    outputStream.use {
                        val buffer = ByteArray(ONE_MEGABYTE)
                        var count: Int

                        while (apkInputStream.read(buffer).also { count = it } > 0) {
                            outputStream.write(buffer, 0, count)

                            downloadedSize += count
                            // The fraction is against the whole source, not this APK, so 3 MB
                            // written of a 6 MB source gives 0.5.
                            session.setStagingProgress(downloadedSize.toFloat() / downloadTotalSize.toFloat())
                        }

                        // Flushes the written bytes to disk before the stream is closed.
                        session.fsync(outputStream)
                    }
                }
            }

            session.setStagingProgress(1F)
        }.isSuccess
    }

    suspend fun getApkFiles(splitNames: List<String>? = null): List<File>? {
        // A null or empty list asks for every APK file instead of particular splits.
        return if (splitNames.isNullOrEmpty()) downloadFileSystemHelper.getApkFiles()
        else downloadFileSystemHelper.getDownloadedSplits(splitNames)
    }

    fun removeSplits() {
        downloadFileSystemHelper.removeDownloadedSplits(removeTempFiles = true)
    }

    companion object {
        @Deprecated("Replaced with KiKiInstall.Impl.File.APK_FORMAT")
        const val APK_FORMAT: String = "%d.apk"

        @Deprecated("Replaced with KiKiInstall.Impl.File.ONE_MEGABYTE")
        const val ONE_MEGABYTE: Int = 1048576
    }
}
