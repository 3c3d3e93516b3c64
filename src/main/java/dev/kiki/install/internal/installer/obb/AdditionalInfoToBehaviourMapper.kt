/*
 * Turns an additional download entry into an OBB storage behaviour whose path suffix is the
 * entry's name, for file-existence checks.
 */
package dev.kiki.install.internal.installer.obb

import dev.kiki.install.internal.model.AdditionalDownloadInfo
import dev.kiki.install.internal.storage.behaviour.AppObbStorageBehaviour

internal object AdditionalInfoToBehaviourMapper : (AdditionalDownloadInfo) -> AppObbStorageBehaviour {

    override fun invoke(value: AdditionalDownloadInfo): AppObbStorageBehaviour {
        return AppObbStorageBehaviour().apply {
            pathSuffix = value.name
        }
    }
}
