package dev.kiki.install

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadFailureTest {

    @Test
    fun aFileThatNeverMatchesItsHashIsRetriedThreeTimesThenFailsWithError10() {
        ShadowEnvironment.addExternalDir("sdcard")
        val release = TestRelease().write()
        release.file("obb/main.2.dev.kiki.install.obb").writeBytes(Random(3).nextBytes(1 shl 20))
        release.start()
        try {
            startLibrary()
            val heard = RecordingListener()
            // Once the first part (the OBB file) is under way, the download info has been read:
            // the APK served from now on no longer matches the hash it gave.
            downloadHidden(heard, object : UpdateStateListener by heard {
                override fun onUpdateStatusChanged(updateStatus: UpdateStatus) {
                    heard.onUpdateStatusChanged(updateStatus)
                    if (heard.statuses.size == 2) release.file("app.apk").writeBytes(ByteArray(64 * 1024))
                }
            })

            // Preparing, the OBB file, then four tries of the APK: the first and three retries.
            assertEquals(List(6) { UpdateStatus.DOWNLOADING } + UpdateStatus.FAILED, heard.statuses)
            assertEquals(listOf(10), heard.errors)
        } finally {
            release.stop()
        }
    }
}
