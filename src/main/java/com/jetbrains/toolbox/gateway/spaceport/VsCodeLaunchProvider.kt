/*
 * Supplies a custom launch entry for an environment. Its name and icon are fixed at construction.
 * getUri asks the server for the environment's open link on each call and returns null when the
 * call fails or no redirect URL comes back.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.spaceport.utils.ProductIcons
import com.jetbrains.toolbox.platform.image.ImageResource
import java.net.URI

internal class VsCodeLaunchProvider(private val environment: SpaceportEnvironment) : CustomLaunchService.Provider {
    override val name: String = environment.devEnv.ideType.names.clientShortName
    override val icon: ImageResource = ProductIcons.vsCode

    /**
     * Any failure is logged with the environment id and turned into null, so callers never see the
     * exception.
     */
    override suspend fun getUri() = try {
        environment.actions.fetchOpenLinks(
            environment.account,
            environment.devEnv.id
        ).getOrThrow().redirectUrl?.let { URI.create(it) }
    } catch (e: Throwable) {
        environment.logger.error(e) { "Failed to load open link for dev env (${environment.devEnv.id})" }
        null
    }
}

internal fun SpaceportEnvironment.vsCodeLaunchProvider(): CustomLaunchService.Provider = VsCodeLaunchProvider(this)
