/*
 * Uses content-provider creation at app process start to initialize the install service locator
 * and log an initiation event. The provider serves no data, so every query and mutation returns
 * null or zero.
 */
package dev.kiki.install.internal.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import dev.kiki.common.internal.actionlog.Analytics
import dev.kiki.common.internal.actionlog.Event
import dev.kiki.common.internal.util.logging.Logger
import dev.kiki.install.internal.servicelocator.InstallServiceLocator

internal class KiKiInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val providerContext = context
        // Setup runs only when a context is available. A null context is logged as an error rather
        // than thrown, so creation continues.
        if (providerContext != null) {
            InstallServiceLocator.initialize(providerContext)

            Analytics.log(Event.KikiInitiated(InstallServiceLocator.sdkType))
        } else {
            Logger.e(
                IllegalStateException("Context of KiKiInitProvider is null! so it can't be created!"),
            )
        }

        // Returns true even when the context was null, so the provider still counts as
        // successfully created.
        return true
    }

    override fun getType(uri: Uri): String? = null
    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?,
    ): Int =
        0
}
