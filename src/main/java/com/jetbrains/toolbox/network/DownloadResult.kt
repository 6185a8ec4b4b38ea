package com.jetbrains.toolbox.network

/**
 * Represents the result of a download operation.
 */
sealed class DownloadResult {
    /**
     * Only Downloaded and NotModified report true; callers can branch on this without matching
     * each case.
     */
    abstract val isSuccessful: Boolean

    /**
     * The server indicated that the requested resource has not been modified since the given ETag or date.
     */
    data object NotModified : DownloadResult() {
        /**
         * Counts as success because the copy the caller already holds is still current.
         */
        override val isSuccessful: Boolean = true
    }
    /**
     * The requested was cancelled.
     */
    data object Cancelled : DownloadResult() {
        /**
         * A cancelled request is reported as a result value here rather than as success.
         */
        override val isSuccessful: Boolean = false
    }

    /**
     * An unknown error occurred during the request.
     *
     * @property error A human-readable error message describing the failure.
     * @property code The HTTP status code associated with the failure, or null if no response was received or
     *   could be parsed.
     */
    data class Failed(
        val error: String,
        val code: Int? = null,
        val hasHeaders: Boolean = false,
        val lastModified: String? = null,
        val eTag: String? = null
    ) : DownloadResult() {
        /**
         * Failed can still carry response headers; hasHeaders tells whether lastModified and eTag
         * came from a response.
         */
        override val isSuccessful: Boolean = false
    }

    /**
     * Indicates that a network connection could not be established.
     *
     * @param error A human-readable error message describing the failure.
     */
    data class NotConnected(val error: String) : DownloadResult() {
        override val isSuccessful: Boolean = false
    }

    /**
     * The requested resource has been successfully downloaded and is ready to use.
     */
    data class Downloaded(
        val supportRanges: Boolean? = null,
        val lastModified: String? = null,
        val eTag: String? = null,
        val contentRange: String? = null,
        val contentType: String? = null,
        val downloadedSize: Long
    ) : DownloadResult() {
        override val isSuccessful: Boolean = true
    }
}
