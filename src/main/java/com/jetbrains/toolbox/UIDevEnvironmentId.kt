/*
 * Identifies a dev environment by its provider id and environment id together.
 */
package com.jetbrains.toolbox

data class UIDevEnvironmentId(
    val providerId: String,
    val environmentId: String,
)
