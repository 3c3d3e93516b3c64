package dev.kiki.common.internal.sharedsystem

import dev.kiki.common.internal.helper.GlobalDispatchers
import java.io.File
import kotlinx.coroutines.withContext

/**
 * Finds the native libraries the system offers to apps, as listed in the platform's
 * public.libraries.txt files.
 */
internal class NativeLibraryFinder(
    private val globalDispatchers: GlobalDispatchers,
    private val listFiles: List<File> = DEFAULT_LIST_FILES,
) {
    /**
     * The library names, read on the IO dispatcher; a missing or unreadable list adds nothing.
     */
    suspend fun findNativeLibraries(): List<String> = withContext(globalDispatchers.IO) {
        listFiles.flatMap { file ->
            runCatching { file.readLines() }.getOrDefault(emptyList())
                .map { line -> line.substringBefore('#').trim().substringBefore(' ') }
                .filter { name -> name.isNotEmpty() }
        }.distinct().sorted()
    }

    private companion object {
        val DEFAULT_LIST_FILES = listOf(
            File("/system/etc/public.libraries.txt"),
            File("/vendor/etc/public.libraries.txt"),
        )
    }
}
