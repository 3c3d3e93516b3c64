package dev.kiki.common.internal.helper

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import dev.kiki.common.internal.extension.locale
import dev.kiki.common.internal.locale.LocaleManager

/**
 * Resources in the locale that [LocaleManager] holds, so the SDK's texts follow the locale the
 * host app set rather than the device's.
 */
internal fun Context.getKikiResources(): Resources {
    val kikiLocale = LocaleManager.getLocale(this)
    if (locale == kikiLocale) return resources
    val configuration = Configuration(resources.configuration).apply { setLocale(kikiLocale) }
    return createConfigurationContext(configuration).resources
}

/**
 * The view's context resources in the SDK's locale.
 */
internal fun View.getKikiResources(): Resources = context.getKikiResources()
