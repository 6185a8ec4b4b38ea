package com.jetbrains.toolbox.api.remoteDev.ui

/** Opens the application's pages for a plugin's environments. */
interface EnvironmentUiPageManager {
    /** [force] expands the form that creates a new environment. */
    fun showPluginEnvironmentsPage(force: Boolean)

    /** Opens an environment's page; true once it is shown (and connected, when asked to wait). */
    suspend fun showEnvironmentPage(environmentId: String, waitUntilConnected: Boolean): Boolean
}
