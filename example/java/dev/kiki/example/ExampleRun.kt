package dev.kiki.example

import android.app.Activity
import android.content.Intent
import dev.kiki.install.TestRelease
import dev.kiki.install.awaitUntil
import dev.kiki.install.internal.installer.service.InstallService
import dev.kiki.install.startLibrary
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs [ExampleHostActivity] in a host app under Robolectric, against the server stand-in serving
 * a release made from the example's own files. Robolectric plays the platform: it creates the
 * init provider, and starts each activity and service the app asks for, until the update is
 * handed to the system's package installer.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        val release = TestRelease()
        File("example/release/release.properties").copyTo(release.file("release.properties"))
        ZipOutputStream(release.file("app.apk").outputStream()).use { zip ->
            File("example/java").walk().filter { it.isFile }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.path))
                zip.write(file.readBytes())
            }
        }
        release.start()
        try {
            startLibrary()
            Robolectric.buildActivity(ExampleHostActivity::class.java).setup()
            var installerIntent: Intent? = null
            val app = shadowOf(RuntimeEnvironment.getApplication())
            awaitUntil(60_000) {
                app.nextStartedService?.let {
                    Robolectric.buildService(InstallService::class.java, it).create().startCommand(0, 1)
                }
                app.nextStartedActivity?.let { intent ->
                    if (intent.component == null) {
                        installerIntent = intent
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val activity = Class.forName(intent.component!!.className) as Class<Activity>
                        Robolectric.buildActivity(activity, intent).setup()
                    }
                }
                installerIntent != null
            }
            println("system installer: ${installerIntent!!.action} ${installerIntent!!.data}")
        } finally {
            release.stop()
        }
    }
}
