package com.jetbrains.toolbox.ea

/**
 * Sends one collected exception as a single report per call.
 */
interface ExceptionSubmitter {
    /**
     * Returns the id of the submitted report, or null if the submission failed.
     */
    suspend fun submit(exception: ExceptionData): Int?
}
