package dev.kiki.common

import java.util.Locale

/**
 * Something whose texts follow a locale the host app chooses.
 */
interface LocaleAware {
    fun setLocale(newLocale: Locale)
}
