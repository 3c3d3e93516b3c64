package dev.kiki.install

import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiffFallbackTest {

    @Test
    fun aPatchThatDoesNotFitTheInstalledApkFallsBackToTheFullApk() {
        val release = TestRelease()
        // The server's version-1 APK is not the installed one, so the patched result is wrong.
        val installed = File(RuntimeEnvironment.getApplication().applicationInfo.sourceDir).readBytes()
        release.file("old/1.apk").writeBytes(changed(installed, seed = 2))
        release.file("app.apk").writeBytes(changed(installed, seed = 1))
        release.write().start()
        try {
            startLibrary()
            val heard = downloadHidden()

            assertEquals(UpdateStatus.DOWNLOADED, heard.statuses.last())
            val apk = release.file("app.apk")
            val patch = File(release.dir, ".patches").listFiles()!!.single()
            // The whole patch came first, then the whole APK.
            assertTrue(patch.length() to patch.length() in heard.progress)
            // Progress is reported from several threads, so it may come in after the status.
            awaitUntil { apk.length() to apk.length() in heard.progress }
            val helper = InstallServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
            assertArrayEquals(apk.readBytes(), helper.getApkFiles()!!.single().readBytes())
        } finally {
            release.stop()
        }
    }
}
