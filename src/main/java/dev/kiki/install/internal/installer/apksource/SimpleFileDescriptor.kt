/*
 * Backs FileDescriptor with a File, passing name, length and stream opening straight to it.
 */
package dev.kiki.install.internal.installer.apksource

import java.io.File

internal class SimpleFileDescriptor(
    private val file: File
) : FileDescriptor {
    override fun name() = file.name
    override fun length() = file.length()
    override fun open() = file.inputStream()
}
