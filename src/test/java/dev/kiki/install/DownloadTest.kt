/*
 * Checks that the hidden flow fetches all three parts of a release and writes each one, byte for
 * byte, where the library keeps it. The base APK and the language split go to the download
 * helper's files, and the OBB goes to the app's OBB folder. The parts have different sizes and
 * seeded random bytes, so a mixed-up or cut-short part fails the array comparisons. The test also
 * checks the order of statuses and that every progress report carries the total size of all parts.
 */
package dev.kiki.install

import android.content.Context
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    @Test
    fun hiddenFlowDownloadsTheObbFileSplitsAndBaseApkToTheirPlaces() {
        ShadowEnvironment.addExternalDir("sdcard") // the device's shared storage, home of obb/
        val release = TestRelease().write()
        // 3 shl 20 is 3,145,728 bytes.
        release.file("app.apk").writeBytes(Random(1).nextBytes(3 shl 20))
        release.file("splits/config.en.apk").writeBytes(Random(2).nextBytes(200_000))
        release.file("obb/main.2.dev.kiki.install.obb").writeBytes(Random(3).nextBytes(300_000))
        release.start()
        try {
            startLibrary()
            val listener = downloadHidden()

            // Preparing, then one part after another, then the check.
            assertEquals(List(4) { UpdateStatus.DOWNLOADING } + UpdateStatus.CHECKING + UpdateStatus.DOWNLOADED, listener.statuses)
            // 3,145,728 + 200,000 + 300,000 = 3,645,728 bytes, the size of every part together.
            val total = (3 shl 20) + 200_000L + 300_000L
            // Progress is reported from several threads, so it may come in after the status.
            awaitUntil { total to total in listener.progress }
            // The first value of each progress pair is the total, and it is the same in all of
            // them, so the whole size is known from the first report on.
            assertTrue(listener.progress.all { it.first == total })
            val context = InstallServiceLocator.servicesMap[Context::class.java.name] as Context
            val helper = InstallServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
            // The two names are taken by destructuring; the byte comparisons below show they are
            // the base APK first and then the split.
            val (base, split) = helper.getDownloadedSplits(listOf("config.en.apk"))!!
            assertArrayEquals(release.file("app.apk").readBytes(), base.readBytes())
            assertArrayEquals(release.file("splits/config.en.apk").readBytes(), split.readBytes())
            val obb = File(context.obbDir, "main.2.dev.kiki.install.obb")
            assertArrayEquals(release.file("obb/main.2.dev.kiki.install.obb").readBytes(), obb.readBytes())
        } finally {
            release.stop()
        }
    }
}
