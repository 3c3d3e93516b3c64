/*
 * Checks, mostly without a server, the rules the download job depends on. These are how many
 * retries the policy grants, which source a DownloadablePart chooses between its diff patch and
 * the full APK, the SHA-1 helpers on File, that OBB files still in their temp files count as
 * complete, and that the free-space check counts only parts not yet on disk. The last two tests
 * call startLibrary first, because the helpers they use are taken from InstallServiceLocator.
 */
package dev.kiki.install

import android.content.Context
import dev.kiki.install.internal.download.Downloader
import dev.kiki.install.internal.download.listener.DownloadListener
import dev.kiki.install.internal.download.model.DownloadComponent
import dev.kiki.install.internal.download.model.DownloadRetryPolicy
import dev.kiki.install.internal.download.model.DownloadablePart
import dev.kiki.install.internal.download.model.None
import dev.kiki.install.internal.extensions.hash
import dev.kiki.install.internal.extensions.hashIsSameWith
import dev.kiki.install.internal.installer.model.InstallType
import dev.kiki.install.internal.model.AdditionalDownloadInfo
import dev.kiki.install.internal.model.DiffDownloadInfo
import dev.kiki.install.internal.model.DownloadInfo
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.DownloadFileSystemHelper
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppSplitStorageBehaviour
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import java.io.File
import java.math.BigInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the download job rests on. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun theRetryPolicyAllowsThreeRetriesAndNoMore() {
        val policy = DownloadRetryPolicy()
        // Each call to canRetry uses up one retry: three calls return true, and every call after
        // that returns false.
        assertEquals(listOf(true, true, true, false, false), List(5) { policy.canRetry() })
    }

    @Test
    fun aPartFetchesItsDiffFirstAndTheFullApkAfterAFailedTryOrAPatchError() {
        // The diff has its own URL, size 10 and hash ONE, while the full APK has size 100 and hash
        // TWO, so the chosen triple shows which source is in use.
        val diff = DiffDownloadInfo(listOf("http://h/patch"), 10, BigInteger.ONE, 1, "old-hash")
        fun part() = DownloadablePart(AppSplitStorageBehaviour(), listOf("http://h/app.apk"), BigInteger.TWO, null, 100, diff)
        fun DownloadablePart.choice() = Triple(getDownloadURL(), getDownloadSize(), downloadHash())

        assertEquals(Triple("http://h/patch", 10L, BigInteger.ONE), part().choice())
        val patchFailed = part().apply { errorWhilePatchingDiff() }
        assertEquals(Triple("http://h/app.apk", 100L, BigInteger.TWO), patchFailed.choice())
        // A single canRetry call stands for one failed try, and that is enough to move the part
        // off the diff.
        val downloadFailed = part().apply { downloadRetryPolicy.canRetry() }
        assertEquals(Triple("http://h/app.apk", 100L, BigInteger.TWO), downloadFailed.choice())
    }

    @Test
    fun theHashIsTheFilesSha1() {
        val file = File(context.filesDir, "abc").apply { writeText("abc") }
        // The well-known SHA-1 of "abc", parsed as a positive number.
        val sha1 = BigInteger("a9993e364706816aba3e25717850c26c9cd0d89d", 16) // high bit set
        assertEquals(sha1, file.hash())
        assertTrue(file.hashIsSameWith(sha1))
        assertFalse(file.hashIsSameWith(sha1 + BigInteger.ONE))
        // A null hash never matches, and neither does a file that does not exist.
        assertFalse(file.hashIsSameWith(null))
        assertFalse(File(context.filesDir, "missing").hashIsSameWith(sha1))
    }

    @Test
    fun aDownloadWhoseObbFilesAreStillInTheirTempFilesIsComplete() {
        startLibrary()
        val helper = InstallServiceLocator.servicesMap[DownloadFileSystemHelper::class.java.name] as DownloadFileSystemHelper
        // The base APK is written to its final place, and its hash and size go into the
        // DownloadInfo below.
        val apk = AppStorageBehaviour().getEntityFile(context)!!.apply { parentFile!!.mkdirs(); writeText("apk") }
        val obbs = listOf("main.2.dev.kiki.install.obb", "patch.2.dev.kiki.install.obb").map { name ->
            val temp = AppObbStorageBehaviour().apply { pathSuffix = name }.getInternalTempFile(context)
            temp.apply { parentFile!!.mkdirs(); writeText(name) }
            // The size and hex hash are taken from the temp file, so the completeness check has to
            // read the temp file to succeed.
            AdditionalDownloadInfo(temp.length(), temp.hash()!!.toString(16), name, emptyList())
        }
        val info = DownloadInfo(
            "token", emptyList(), apk.hash()!!.toString(16), apk.length(), null, InstallType.SESSION_API, 2,
            isAppBundle = false, hasAdditionalFile = true, additionalFiles = obbs, installationSize = null,
        )
        assertTrue(runBlocking { helper.isAppCompletedFilesAvailable(info) })
    }

    @Test
    fun partsAlreadyPresentNeedNoFreeSpace() {
        startLibrary() // StorageHelper measures through the locator's StorageManager
        fun part(name: String, size: Long) = DownloadablePart(
            AppSplitStorageBehaviour().apply { pathSuffix = name }, emptyList(), BigInteger.ONE, name, size, null,
        )
        // "done" already has its final file, "half" has only an internal temp file, and "new" has
        // neither.
        val done = part("done", 100).apply { storageBehaviour.getEntityFile(context)!!.parentFile!!.mkdirs() }
        done.storageBehaviour.getEntityFile(context)!!.writeText("apk")
        val half = part("half", 50)
        half.storageBehaviour.getInternalTempFile(context).apply { parentFile!!.mkdirs() }.writeText("part")
        val parts = listOf(done, half, part("new", 30))

        fun failsForStorage(freeBytes: Long): Boolean = runBlocking {
            // Sets the free space reported for this run before the download starts.
            FreeSpaceShadow.freeBytes = freeBytes
            // Completed by onDownloadFailed, so the test can wait for the failing part.
            val failed = CompletableDeferred<DownloadComponent>()
            val downloader = Downloader(context)
            downloader.setDownloadListener(object : DownloadListener {
                override suspend fun onDownloadCompleted(downloadComponent: DownloadComponent) = Unit
                override suspend fun onDownloadStart() = Unit
                override suspend fun onDownloadPaused() = Unit
                override suspend fun onDownloadFailed(downloadComponent: DownloadComponent) { failed.complete(downloadComponent) }
                override suspend fun onProgressChanged(downloadComponent: DownloadComponent) = Unit
            })
            // The parts have no URL: with room enough, the first one fails at once, but not for storage.
            downloader.startDownloadComponent(DownloadComponent(parts.onEach { it.status = None }))
            // Bounded to five seconds, so the test fails instead of hanging if no failure is
            // reported.
            withTimeout(5_000) { failed.await() }.isFailedForStorage
        }
        // The check passes with 30 bytes free and fails with 29, so only the 30 bytes of "new" are
        // required; neither the 100 of "done" nor the 50 of "half" is counted.
        assertTrue(failsForStorage(29))
        assertFalse(failsForStorage(30))
    }
}
