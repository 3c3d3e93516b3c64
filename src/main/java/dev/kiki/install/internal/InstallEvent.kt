/*
 * Defines the named action-log events the install module records, one for each public call or
 * failure, each reporting the sdk type held by InstallServiceLocator.
 */
package dev.kiki.install.internal

import dev.kiki.common.internal.actionlog.Event
import dev.kiki.install.internal.servicelocator.InstallServiceLocator
import java.util.Locale

internal abstract class InstallEvent : Event() {
    object StartFlowWithUiCalled : InstallEvent(){
        override val name = "start_update_flow_with_ui"
    }
    object StartFlowWithoutUiCalled : InstallEvent(){
        override val name = "start_update_flow_without_ui"
    }
    object GetShareLinkCalled : InstallEvent(){
        override val name = "shared_link"
    }
    object StartInstallIfDownloadCompleted : InstallEvent(){
        override val name = "start_install_if_download_completed"

    }

    /**
     * The error code becomes part of the name, so code 3 is logged as
     * entity_install_failed_with_3.
     */
    class EntityStateFailed(errorCode: Int) : InstallEvent(){
        override val name = "entity_install_failed_with_$errorCode"
    }

    /**
     * Extends the shared Event.SetLocaleCalled rather than InstallEvent, so it overrides sdkType
     * itself.
     */
    class SetLocaleCalled(locale: Locale) :
        Event.SetLocaleCalled(locale) {
        override val sdkType: String
            get() = InstallServiceLocator.sdkType
    }

    override val sdkType: String
        get() = InstallServiceLocator.sdkType
}
