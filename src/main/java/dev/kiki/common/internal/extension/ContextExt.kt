package dev.kiki.common.internal.extension

import android.content.Context
import android.content.Intent
import androidx.core.os.ConfigurationCompat
import java.util.Locale

/**
 * The first locale of the context's configuration, or the default locale when it has none.
 */
internal val Context.locale: Locale
    get() = ConfigurationCompat.getLocales(resources.configuration).get(0) ?: Locale.getDefault()

/**
 * True when some activity on the device can handle this intent.
 */
internal fun Intent.isAbleToLaunch(context: Context): Boolean =
    resolveActivity(context.packageManager) != null
