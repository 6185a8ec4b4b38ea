/*
 * Pairs an environment with its feature flags and leaves null flags as null.
 */
package com.jetbrains.toolbox.gateway.spaceport

private class EnvFlagsPair : suspend (DevEnv, List<String>?) -> Pair<DevEnv, List<String>?> {
    override suspend fun invoke(env: DevEnv, flags: List<String>?) = env to flags
}
