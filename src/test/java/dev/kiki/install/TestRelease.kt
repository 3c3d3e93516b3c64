package dev.kiki.install

import android.content.pm.PackageManager
import android.os.Looper
import dev.kiki.install.model.UpdateInfoResult
import dev.kiki.stubs.UpdateServerStub
import java.io.File
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A release folder served by the server stand-in on the port of the host's base URL. The test
 * host's manifest carries that URL and the token "host-app-token".
 */
internal class TestRelease(val dir: File = Files.createTempDirectory("release").toFile()) {
    private val server = UpdateServerStub(dir, System.getProperty("stub.port").toInt())

    fun write(
        versionCode: Long = 2,
        forceUpdate: Boolean = false,
        installType: Int = 0,
        appToken: String = "host-app-token",
    ): TestRelease {
        file("release.properties").writeText(
            "versionCode=$versionCode\nversionName=2.0\nreleaseNote=Faster downloads\n" +
                "forceUpdate=$forceUpdate\ncallToActionTitle=Get it\ninstallType=$installType\n" +
                "appToken=$appToken\n"
        )
        if (!file("app.apk").exists()) file("app.apk").writeBytes(ByteArray(64 * 1024) { (it * 7).toByte() })
        return this
    }

    fun file(path: String): File = File(dir, path).also { it.parentFile?.mkdirs() }

    fun start(): TestRelease = apply { server.start() }

    fun stop() = server.stop()
}

/** Everything a listener hears, in order. */
internal class RecordingListener : UpdateStateListener {
    val statuses = mutableListOf<UpdateStatus>()
    val errors = mutableListOf<Int>()
    val progress = mutableListOf<Pair<Long, Long>>()
    val infos = mutableListOf<UpdateInfoResult>()

    override fun onUpdateStatusChanged(updateStatus: UpdateStatus) { statuses += updateStatus }
    override fun onDownloadProgressChanged(totalBytesToDownload: Long, bytesDownloaded: Long) {
        progress += totalBytesToDownload to bytesDownloaded
    }
    override fun onUpdateErrorHappened(errorCode: Int) { errors += errorCode }
    override fun onGetUpdateInfo(result: UpdateInfoResult) { infos += result }
}

/**
 * Starts the library as the platform does when the host app's process starts: the platform
 * (Robolectric, lazily) creates every provider declared in the manifest, the init provider first,
 * then the file provider and okdownload's provider.
 */
internal fun startLibrary() {
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!
        .forEach { app.contentResolver.acquireContentProviderClient(it.authority)!!.close() }
}

/**
 * Starts the hidden flow as a host app does, with [listener] registered, and waits until the
 * download ends as [heard] tells.
 */
internal fun downloadHidden(
    heard: RecordingListener = RecordingListener(),
    listener: UpdateStateListener = heard,
): RecordingListener {
    AppInstallManager.registerListener(listener)
    AppInstallManager.startUpdateFlow(true)
    awaitUntil(30_000) { heard.statuses.lastOrNull() in listOf(UpdateStatus.DOWNLOADED, UpdateStatus.FAILED) }
    return heard
}

/** Runs the main looper until [done] holds, for work that other threads hand back to it. */
internal fun awaitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}
