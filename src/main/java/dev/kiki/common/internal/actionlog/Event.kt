package dev.kiki.common.internal.actionlog

import java.util.Locale

/**
 * Something that happened in the SDK, logged through [Analytics]. [sdkType] tells which SDK
 * logged it.
 */
internal abstract class Event {
    abstract val name: String
    abstract val sdkType: String

    /**
     * The host app chose a locale. Each SDK extends this and tells its own sdkType.
     */
    abstract class SetLocaleCalled(locale: Locale) : Event() {
        override val name = "set_locale_called_$locale"
    }

    /**
     * The SDK of [sdkType] has been set up at process start.
     */
    class KikiInitiated(override val sdkType: String) : Event() {
        override val name = "kiki_initiated"
    }
}
