package dev.kiki.install.internal.extensions

import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

private const val HASH_ALGORITHM = "SHA-1"
private const val BUFFER_SIZE = 8192

/**
 * SHA-1 of the file's content as a non-negative number, so a hex hash from the server parsed with
 * radix 16 compares equal. Null when the file cannot be read.
 */
internal fun File.hash(): BigInteger? {
    if (!isFile) return null
    return try {
        val digest = MessageDigest.getInstance(HASH_ALGORITHM)
        inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var count = input.read(buffer)
            while (count >= 0) {
                digest.update(buffer, 0, count)
                count = input.read(buffer)
            }
        }
        BigInteger(1, digest.digest())
    } catch (e: IOException) {
        null
    }
}

/**
 * False when no hash is given or the file is missing.
 */
internal fun File.hashIsSameWith(hash: BigInteger?): Boolean {
    if (hash == null) return false
    return hash() == hash
}

/**
 * Creates the missing parent folders; true when the parent folder exists afterwards.
 */
internal fun File.createParentFileIfNeeded(): Boolean {
    val parent = parentFile ?: return true
    return parent.isDirectory || parent.mkdirs()
}

/**
 * Moves source to destination, replacing it: a rename where the file system allows it, else a
 * copy followed by the deletion of source. Null when there is no source file to move, false when
 * the move failed (a partial copy is removed).
 */
internal suspend fun moveTo(source: File, destination: File): Boolean? = withContext(Dispatchers.IO) {
    if (!source.isFile) return@withContext null
    destination.createParentFileIfNeeded()
    if (destination.exists()) destination.delete()
    if (source.renameTo(destination)) return@withContext true
    try {
        source.copyTo(destination, overwrite = true, bufferSize = BUFFER_SIZE)
        source.delete()
        true
    } catch (e: IOException) {
        destination.delete()
        false
    }
}

/**
 * Moves this file to destination like [moveTo], emitting the bytes moved so far: once with the
 * whole length after a rename, or as the copy goes on. A failure is thrown to the collector after
 * the partial copy is removed.
 */
internal fun File.moveToFlow(destination: File): Flow<Long> = flow {
    val source = this@moveToFlow
    if (!source.isFile) throw IOException("No file to move: $source")
    destination.createParentFileIfNeeded()
    if (destination.exists()) destination.delete()
    val length = source.length()
    if (source.renameTo(destination)) {
        emit(length)
        return@flow
    }
    try {
        source.inputStream().use { input ->
            destination.outputStream().use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                var copied = 0L
                var count = input.read(buffer)
                while (count >= 0) {
                    output.write(buffer, 0, count)
                    copied += count
                    emit(copied)
                    count = input.read(buffer)
                }
            }
        }
    } catch (e: Throwable) {
        destination.delete()
        throw e
    }
    source.delete()
}.flowOn(Dispatchers.IO)
