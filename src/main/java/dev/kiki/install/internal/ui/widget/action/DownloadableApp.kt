package dev.kiki.install.internal.ui.widget.action

import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo

/**
 * Stores the state of the entity
 */
internal class DownloadableApp {

    /**
     * State of the download
     */
    var entityState: EntityState? = EntityState.NONE
        get() = field ?: EntityState.NONE

    /**
     * Contains information about the progress of
     * the download
     */
    var progressInfo: DownloadProgressInfo? = null

}
