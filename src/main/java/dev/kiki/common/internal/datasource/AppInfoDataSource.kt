package dev.kiki.common.internal.datasource

import android.content.Context
import android.content.pm.PackageManager

/**
 * The host app's settings for the SDK, read from the meta-data of its manifest:
 * ```
 * <meta-data android:name="dev.kiki.common.BASE_URL" android:value="https://..." />
 * <meta-data android:name="dev.kiki.common.APP_TOKEN" android:value="..." />
 * ```
 */
internal class AppInfoDataSource(private val context: Context) {

    /**
     * The token the server knows the host app by; empty when the host app sets none, which the
     * server refuses.
     */
    fun getAppToken(): String = readMetaData(KEY_APP_TOKEN).orEmpty()

    /**
     * The update server's base URL, ending in a slash.
     */
    fun getBaseUrl(): String {
        val url = readMetaData(KEY_BASE_URL)?.takeIf { it.isNotEmpty() }
            ?: error("The host app's manifest has no meta-data $KEY_BASE_URL")
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * A number-like value is stored as a number by the platform, so any value is read as text.
     */
    private fun readMetaData(key: String): String? {
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        )
        return applicationInfo.metaData?.get(key)?.toString()?.trim()
    }

    internal companion object {
        const val KEY_BASE_URL = "dev.kiki.common.BASE_URL"
        const val KEY_APP_TOKEN = "dev.kiki.common.APP_TOKEN"
    }
}
