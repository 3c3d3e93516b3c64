package dev.kiki.install.internal.installer.apksource

import java.io.InputStream

/**
 * Interface that provides a way to iterate over a set of
 * Apks ([FileDescriptor]s) that need to be installed.
 *
 * The interface supports an iterator-like API where the user first
 * needs to call [hasNextApk] to ensure there is an [FileDescriptor] to obtain,
 * and then calls [popApk] to progress the pointer.
 * Once this is done, the now current [FileDescriptor] can be introspected
 * via [apkLength] and [openApkInputStream].
 */
internal interface ApkSource {

    /**
     * Indicates whether there are still Apks ([FileDescriptor])
     * to be installed.
     *
     * @return true if there are more Apks to be installed, else false.
     */
    fun hasNextApk(): Boolean

    /**
     * Moves the current Apk ([FileDescriptor]) pointer that will be introspected
     * by [openApkInputStream] and [apkLength] forward one position.
     */
    fun popApk()

    /**
     * The cumulative size of all local ([FileDescriptor]s) that may represent the total installation size.
     */
    val sourceLength: Long

    /**
     * The [InputStream] of the current Apk ([FileDescriptor] accessible via [popApk]),
     * or null if [popApk] was never called.
     */
    fun openApkInputStream(): InputStream?

    /**
     * The length of the current Apk ([FileDescriptor] accessible via [popApk]),
     * or null if [popApk] was never called.
     */
    val apkLength: Long?
}
