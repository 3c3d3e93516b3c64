/*
 * A FileProvider subclass that adds no behaviour; all file sharing comes from FileProvider.
 */
package dev.kiki.install.internal.storage.provider

import androidx.core.content.FileProvider

class KikiFileProvider : FileProvider()
