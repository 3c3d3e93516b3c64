/*
 * Checks AppInstallManager.checkUpdateInfo against a local TestRelease server in two steps. First,
 * the written release with version code 5 and forced update comes back as UpdateInfo. Then, after
 * the release is rewritten for another app token, the failure callback receives a NetworkException
 * with code 403.
 */
package dev.kiki.install

import dev.kiki.common.UpdateInfo
import dev.kiki.common.internal.extension.NetworkException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CheckUpdateInfoTest {

    @Test
    fun checkUpdateInfoGivesTheReleaseThenTheRefusalOfAnUnknownToken() {
        val release = TestRelease().write(versionCode = 5, forceUpdate = true).start()
        try {
            startLibrary()
            var info: UpdateInfo? = null
            var failure: Throwable? = null
            // Both results are cleared before each call, so the second check cannot pass on values
            // left over from the first; it then waits until either callback has fired.
            val check = {
                info = null
                failure = null
                AppInstallManager.checkUpdateInfo {
                    it.onSuccess { result -> info = result }
                    it.onFailed { error -> failure = error }
                }
                awaitUntil { info != null || failure != null }
            }

            check()
            assertNull(failure)
            assertEquals(UpdateInfo(5, "2.0", "Faster downloads", isForceUpdate = true), info)

            // The server no longer knows the host's token.
            release.write(appToken = "another-app-token")
            check()
            assertNull(info)
            assertEquals(403, (failure as NetworkException).code)
        } finally {
            release.stop()
        }
    }
}
