/*
 * Receives integer copy progress; the default body ignores every update.
 */
package dev.kiki.install.internal.installer.obb

interface ObbFileOperationCallback {
    fun onCopyFileProgressChanged(progress: Int){}
}
