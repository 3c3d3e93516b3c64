/*
 * Checks what starting the library sets up and what the first use of the manager does. The service
 * locator must hold the context and the repository. A file left at the entity path while the
 * stored version is 0 is deleted, and the stored version becomes 1. Afterwards no old file is left
 * to delete, and the share link is built from the local server's port and the package name.
 */
package dev.kiki.install

import android.content.Context
import dev.kiki.common.internal.update.datasource.ApplicationStatusLocalDataSource
import dev.kiki.install.internal.InstallRepository
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startSetsUpTheLibraryRemovesStaleFilesOnceAndFetchesTheShareLink() {
        val release = TestRelease().write().start()
        try {
            startLibrary()
            // The init provider, created by the platform, filled the locator.
            val services = InstallServiceLocator.servicesMap
            val context = services[Context::class.java.name] as Context
            assertTrue(services[InstallRepository::class.java.name] is InstallRepository)
            // A download left by an older app version.
            val versions = services[ApplicationStatusLocalDataSource::class.java.name] as ApplicationStatusLocalDataSource
            // Version 0 differs from the current version, 1 as asserted below, which marks the
            // file at the entity path as left over.
            versions.setVersion(0)
            val stale = AppStorageBehaviour().getEntityFile(context)!!
            stale.parentFile!!.mkdirs()
            stale.writeText("old apk")

            // First use of the manager.
            awaitUntil { AppInstallManager.getShareLink().isNotEmpty() }

            assertFalse(stale.exists())
            assertEquals(1L, versions.getVersion())
            assertFalse(AppInstallManager.installRepository.checkOldFileNeedToBeDeleted())
            // The stub.port property gives the port of the local server the release is served
            // from.
            assertEquals("http://127.0.0.1:${System.getProperty("stub.port")}/share/dev.kiki.install", AppInstallManager.getShareLink())
        } finally {
            release.stop()
        }
    }
}
