/*
 * Starts an askpass service by pairing the deployer's executable path with a socket bound to the
 * given handler and launched in the caller's scope. The returned service exposes that path as a
 * string and the environment derived from the socket.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.WellKnownPaths
import kotlinx.coroutines.CoroutineScope

class AskpassServiceStarterImpl(
    private val scriptDeployer: AskpassScriptDeployer,
    private val wellKnownPaths: WellKnownPaths
) : AskpassServiceStarter {
    override fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassService {
        // Read before the socket exists, so a missing executable throws before anything is
        // launched.
        val askpassPath = scriptDeployer.askpassExecutableLocation
        val askpassSocket = AskpassSocketImpl(askpassHandler, wellKnownPaths)
        val job = askpassSocket.runInScope(scope)
        return object : AskpassService {
            override val askpassExecutablePath: String = askpassPath.toString()
            override val environment: Map<String, String> =
                ToolboxAskpassEnvironmentProvider.getEnvironment(askpassSocket)
        }
    }
}
