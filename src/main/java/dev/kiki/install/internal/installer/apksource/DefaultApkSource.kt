package dev.kiki.install.internal.installer.apksource

/**
 * Implements an [ApkSource] from a list of [FileDescriptor]s.
 *
 * @param apkFileDescriptors The list of [FileDescriptor]s that is being considered
 * as an [ApkSource].
 */
internal class DefaultApkSource(
    private val apkFileDescriptors: MutableList<FileDescriptor>
) : ApkSource {

    private var currentApk: FileDescriptor? = null

    override fun hasNextApk() = apkFileDescriptors.isNotEmpty()

    override fun popApk() {
        // Consumes the caller's list. removeAt throws on an empty list, so check hasNextApk first.
        currentApk = apkFileDescriptors.removeAt(0)
    }

    /**
     * Counts only APKs not yet popped, so it shrinks after every popApk.
     */
    override val sourceLength: Long
        get() = apkFileDescriptors.sumOf { it.length() }

    override val apkLength: Long?
        get() = currentApk?.length()

    override fun openApkInputStream() = currentApk?.open()
}
