/*
 * Rebuilds a full apk from the installed apk and a downloaded deflate-compressed bsdiff patch,
 * then checks the result against an expected hash. patchDownloadedFile looks up the installed apk.
 * applyPatch handles a missing input, cancellation, errors and the hash check, while the private
 * helpers do the patching on the IO dispatcher. Each failure maps to a DiffPatchResult and deletes
 * the partial output file.
 */
package dev.kiki.install.internal.download.diff

import android.content.Context
import dev.kiki.install.internal.download.model.DiffPatchResult
import dev.kiki.install.internal.extensions.hashIsSameWith
import dev.kiki.install.internal.helper.getInstalledApkFile
import io.sigpipe.jbsdiff.Patch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.util.concurrent.CancellationException
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/**
 * Applies a downloaded apk patch to the installed apk.
 * @param downloadedPatchFile The file which contains the apk patch.
 * @param resultFile The file which will contain the result apk.
 */
internal suspend fun patchDownloadedFile(
    context: Context,
    downloadedPatchFile: File,
    resultFile: File,
    hash: BigInteger?
): DiffPatchResult {
    return applyPatch(
        existingApkFile = context.getInstalledApkFile(),
        downloadedPatchFile = downloadedPatchFile,
        patchResultTempFile = resultFile,
        hash = hash,
    )
}

internal suspend fun applyPatch(
    existingApkFile: File?,
    downloadedPatchFile: File,
    patchResultTempFile: File,
    hash: BigInteger?
): DiffPatchResult {

    // Without an installed apk nothing can be patched, so both the patch and any output are
    // deleted.
    if (existingApkFile == null) {
        downloadedPatchFile.delete()
        patchResultTempFile.delete()
        return DiffPatchResult.BASE_APK_NOT_FOUND_FAILURE
    }
    // Lets a cancelled caller stop before the costly patch starts.
    yield()
    try {
        applyPatchAsync(
            oldFile = existingApkFile,
            patchFile = downloadedPatchFile,
            patchResultFile = patchResultTempFile
        )
    } catch (e: CancellationException) {
        // This catch must come before the one for Exception, since CancellationException is a
        // subclass of it; in both cases the patch file is kept and only the partial output is
        // removed.
        patchResultTempFile.delete()
        return DiffPatchResult.PATCH_OPERATION_CANCELLED
    } catch (e: Exception) {
        patchResultTempFile.delete()
        return DiffPatchResult.PATCH_OPERATION_FAILURE
    }
    // The patch is deleted only once it has been applied, whatever the hash check then says.
    downloadedPatchFile.delete()
    return if (patchResultTempFile.hashIsSameWith(hash)) {
        DiffPatchResult.SUCCESS
    } else {
        patchResultTempFile.delete()
        DiffPatchResult.RESULT_HASH_INVALID_FAILURE
    }
}

private suspend fun applyPatchAsync(
    oldFile: File,
    patchFile: File,
    patchResultFile: File
) = withContext(Dispatchers.IO) {
    inflatePatchFile(
        oldFile = oldFile,
        patchFile = patchFile,
        patchResultFile = patchResultFile
    )
}

private fun inflatePatchFile(
    oldFile: File,
    patchFile: File,
    patchResultFile: File
) {
    // Nowrap mode reads raw deflate data with no zlib header; because the inflater is passed in,
    // closing the stream does not end it, so the finally block does.
    val inflater = Inflater(true)

    try {
        val oldBytes = oldFile.readBytes()
        // The patch is inflated whole, because jbsdiff patches from byte arrays.
        val patchBytes = FileInputStream(patchFile).use { deltaInputStream ->
            InflaterInputStream(deltaInputStream, inflater, 8192).use { it.readBytes() }
        }
        FileOutputStream(patchResultFile).use { Patch.patch(oldBytes, patchBytes, it) }
    } finally {
        inflater.end()
    }
}
