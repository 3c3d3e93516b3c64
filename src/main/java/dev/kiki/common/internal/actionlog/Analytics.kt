package dev.kiki.common.internal.actionlog

import dev.kiki.common.internal.util.logging.Logger

/**
 * Records SDK events. Each event is written to the log with its name and sdkType.
 */
internal object Analytics {
    fun log(event: Event) {
        Logger.i("event: ${event.name}, sdkType: ${event.sdkType}")
    }
}
