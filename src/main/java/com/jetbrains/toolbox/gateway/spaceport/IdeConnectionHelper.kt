/*
 * Connects a dev environment to an IDE through ClientHelper, passing a product-code hint for
 * non-VSCode IDEs and preparing that client in the background first.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.connection.ClientHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IdeConnectionHelper(private val ideManager: ClientHelper, private val pluginScope: CoroutineScope) {

    fun connectToIde(devEnvId: String, toolboxId: String, ideBuild: String) {
        // A blank toolbox id means no IDE to open, so nothing is called.
        if (toolboxId.isBlank()) return
        // Example: id "IDEA-U" with build "241.1" gives hint "IDEAU-241.1"; "VSCode" gets a null
        // hint.
        val ideHint = if (toolboxId !in NotIJIde) getProductCode(toolboxId, ideBuild) else null
        ideHint?.let {
            // Runs in the background without waiting, so preparation may still be running when
            // connectToIde is called below.
            pluginScope.launch { ideManager.prepareClient(devEnvId, it) }
        }
        ideManager.connectToIde(devEnvId, ideHint, null)
    }

    companion object {
        private val NotIJIde = setOf("VSCode")

        fun getProductCode(toolboxId: String, build: String) =
            toolboxId.replace("-", "") + "-" + build
    }
}
