package dev.kiki.common.internal.locale

import android.content.Context
import dev.kiki.common.internal.extension.locale
import java.util.Locale

/**
 * Holds the locale the host app set for the SDK's screens. Until one is set, a context's own
 * locale is used.
 */
internal object LocaleManager {
    @Volatile
    private var locale: Locale? = null

    fun updateLocale(locale: Locale) {
        this.locale = locale
    }

    fun getLocale(context: Context): Locale = locale ?: context.locale
}
