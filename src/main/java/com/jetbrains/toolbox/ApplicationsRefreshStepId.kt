/*
 * Typed string identifier for a refresh step, with FEED as one predefined value.
 */
package com.jetbrains.toolbox

@JvmInline
value class ApplicationsRefreshStepId(private val id: String) {
    companion object {
        val FEED: ApplicationsRefreshStepId = ApplicationsRefreshStepId(id = "feed")
    }
}
