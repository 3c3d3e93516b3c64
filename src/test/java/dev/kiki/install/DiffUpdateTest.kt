package dev.kiki.install

import android.content.Context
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
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DiffUpdateTest {

    @Test
    fun aPatchForTheInstalledVersionIsDownloadedAndAppliedToTheInstalledApk() {
        val release = TestRelease()
        // The installed APK (version 1) is the host's own; the release changes part of it.
        val installed = File(RuntimeEnvironment.getApplication().applicationInfo.sourceDir).readBytes()
        release.file("old/1.apk").writeBytes(installed)
        release.file("app.apk").writeBytes(changed(installed, seed = 1))
        release.write().start()
        try {
            startLibrary()
            val heard = downloadHidden()

            assertEquals(UpdateStatus.DOWNLOADED, heard.statuses.last())
            val apk = release.file("app.apk")
            // Only the patch (the stand-in keeps it in .patches/) was fetched, not the APK.
            val patch = File(release.dir, ".patches").listFiles()!!.single()
            assertTrue(patch.length() < apk.length() / 4)
            awaitUntil { patch.length() to patch.length() in heard.progress }
            assertTrue(heard.progress.all { it.first == patch.length() })
            val helper = InstallServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
            assertArrayEquals(apk.readBytes(), helper.getApkFiles()!!.single().readBytes())
        } finally {
            release.stop()
        }
    }
}

/** [bytes] as a new version has them: a stretch in the middle rewritten and some bytes added. */
internal fun changed(bytes: ByteArray, seed: Int): ByteArray {
    val random = Random(seed)
    val out = bytes.copyOf()
    for (i in out.size / 3 until out.size / 3 + 2_000) out[i] = random.nextInt().toByte()
    return out + random.nextBytes(4_000)
}
