/*
 * Sealed outcomes of a plugin download: not modified, success with path and ETag, verification
 * failure, or an error with a message.
 */
package com.jetbrains.toolbox.intellij.plugins

import okio.Path

sealed class PluginDownloadResult {

    data object NotModified : PluginDownloadResult()

    data class Success private constructor(val path: Path?, val eTag: String?) : PluginDownloadResult() {

        /**
         * Registers the new result with the cleaner, if one is given, once it is built.
         */
        constructor(path: Path?, eTag: String?, cleaner: ToolPluginOrphanedBinariesCleaner? = null)
                : this(path, eTag) {
            cleaner?.register(this)
        }
    }

    data object VerificationError : PluginDownloadResult()

    data class Error(val message: String) : PluginDownloadResult()
}
