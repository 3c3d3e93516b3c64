package dev.kiki.install.internal.storage.behaviour.base

/**
 * Where a download is written before it is moved to its final place: the internal temp file, the
 * internal temp file of a diff patch, or the temp file on external storage.
 */
enum class TempFileType {
    INTERNAL_TEMP,
    INTERNAL_PATCH_TEMP,
    EXTERNAL_TEMP,
}
