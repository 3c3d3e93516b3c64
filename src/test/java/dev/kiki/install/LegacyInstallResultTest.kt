/*
 * Drives LegacyInstallActivity directly, without a release, and records every EntityState that
 * UpdateStateUseCase emits. Launched before any APK exists, it must end as INSTALL_FAILED with
 * code 119. After a small file is written where the APK goes, the screen is launched once per
 * installer result. The test waits for one new state each time, then checks that OK, a user result
 * carrying -7, and canceled give INSTALLED, INSTALL_FAILED with code -7, and CANCELED.
 */
package dev.kiki.install

import android.app.Activity
import android.content.Intent
import dev.kiki.install.internal.installer.UpdateStateUseCase
import dev.kiki.install.internal.installer.legacy.LegacyInstallActivity
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import dev.kiki.install.internal.storage.AppDownloadableEntity
import dev.kiki.install.internal.storage.behaviour.AppStorageBehaviour
import dev.kiki.install.internal.ui.widget.action.EntityState
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the system installer's result, or the lack of an APK, makes of a legacy install. */
@RunWith(RobolectricTestRunner::class)
class LegacyInstallResultTest {

    @Test
    fun installerResultsEndAsInstalledFailedWithTheInstallersCodeOrCanceled() {
        val app = RuntimeEnvironment.getApplication()
        startLibrary()
        val useCase = InstallServiceLocator.servicesMap[UpdateStateUseCase::class.java.name] as UpdateStateUseCase
        val states = mutableListOf<EntityState>()
        val scope = MainScope()
        // States are collected on the main scope as they are emitted; the scope is cancelled at
        // the end to stop the collection.
        scope.launch { useCase.entityState.collect { states += it } }
        // The same intent, built for an empty entity, serves every launch below.
        val intent = LegacyInstallActivity.getInstallIntent(app, AppDownloadableEntity())

        // No downloaded APK: there is nothing to give the installer.
        Robolectric.buildActivity(LegacyInstallActivity::class.java, intent).setup()
        awaitUntil { states.isNotEmpty() }
        // Pairing the state with the code checks both in one assertion.
        assertEquals(EntityState.INSTALL_FAILED to 119, states.last() to useCase.installErrorCode)

        // Writes into the path AppStorageBehaviour gives for the entity, creating its folders
        // first, so each later launch finds an APK to hand on.
        AppStorageBehaviour().getEntityFile(app)!!.apply { parentFile!!.mkdirs() }.writeText("apk")
        val results = listOf(
            Activity.RESULT_OK to null,
            Activity.RESULT_FIRST_USER to Intent().putExtra("android.intent.extra.INSTALL_RESULT", -7),
            Activity.RESULT_CANCELED to null,
        )
        for ((resultCode, data) in results) {
            val legacy = Robolectric.buildActivity(LegacyInstallActivity::class.java, intent).setup().get()
            // Returns the result to the screen as if the installer had answered the request the
            // screen started for a result.
            shadowOf(legacy).receiveResult(shadowOf(legacy).nextStartedActivityForResult.intent, resultCode, data)
            val count = states.size
            // Waiting for exactly one more state per result keeps the states in the same order as
            // the results.
            awaitUntil { states.size > count }
        }
        // drop(1) removes the INSTALL_FAILED from the launch without an APK.
        assertEquals(listOf(EntityState.INSTALLED, EntityState.INSTALL_FAILED, EntityState.CANCELED), states.drop(1))
        // -7 is the INSTALL_RESULT extra of the second result, passed on unchanged as the error
        // code.
        assertEquals(-7, useCase.installErrorCode)
        scope.cancel()
    }
}
