package dev.kiki.install.internal.installer.apksource

import java.io.InputStream

/**
 * An interface that provides access to a local file.
 */
internal interface FileDescriptor {

    /**
     * The file name that belongs to the local file represented by this instance.
     */
    fun name(): String?

    /**
     * The length of the local file represented by this instance.
     */
    fun length(): Long

    /**
     * Opens the underlying local file and provides an [InputStream] to it.
     *
     * @return the [InputStream] to the underlying file, or null.
     */
    fun open(): InputStream?
}
