/*
 * Pairs an environment string with a port number, both private.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class EnvironmentConnectionInfo(
        private var environment: String,
        private var port: Int,
)
