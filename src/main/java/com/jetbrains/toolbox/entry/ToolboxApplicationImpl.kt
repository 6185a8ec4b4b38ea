/*
 * Turns command-line arguments, from the first launch or forwarded by a second instance, into
 * actions: enterprise auth requests, install commands, protocol links or showing the window.
 * Collaborators are fetched from Koin when the object is constructed, and asynchronous work runs
 * on the shared coroutine scope. The UI initialisation job is lazy and is started in init and
 * again before each window is shown; starting an already started job does nothing.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.protocolhandler.JetBrainsProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

class ToolboxApplicationImpl(override val koin: Koin, private val uiInit: () -> Unit) :
    ToolboxApplication {

    private val enterpriseIntelliJAuthManager = koin.get<EnterpriseIntelliJAuthManager>()
    private val protocolHandler = koin.get<JetBrainsProtocolHandler>()
    private val installCommandFactory = koin.get<InstallCommandFactory>()
    private val installCommandHandlers = koin.get<InstallCommandHandlers>()
    private val windowManager = koin.get<WindowManager>()
    private val coroutineScope = koin.get<CoroutineScope>()

    /**
     * Lazy start keeps the job from running during field initialisation, so init can register the
     * window listener first.
     */
    internal val uiInitTask = coroutineScope.launch(start = CoroutineStart.LAZY) {
        uiInit()
    }

    init {
        JBRSetup.setupOpenWindowEventListener { openWindow() }
        uiInitTask.start()
    }

    override fun handleMessageFromSecondInstance(isAgent: Boolean, args: Array<String>): CommandLineResult {
        Logger.info("Message from a second instance: ${args.blurTokens()}")
        return if (isAgent) {
            Logger.warn("Cannot handle cli command coming from agent")
            // Agent messages are rejected without running anything, with code 54.
            CommandLineResult(54, "", "")
        } else {
            handleCommandLineArguments(CommandLine(args), true)
        }
    }

    private fun openWindow() {
        uiInitTask.start()

        coroutineScope.launch { windowManager.showWindow() }
    }

    fun handleCommandLineArguments(commandLine: CommandLine, fromSecondInstance: Boolean): CommandLineResult {
        val enterpriseAuthRequest = commandLine.enterpriseAuthRequest
        if (enterpriseAuthRequest != null) {
            coroutineScope.launch {
                enterpriseIntelliJAuthManager.handleCommand(enterpriseAuthRequest)
            }
            // Enterprise auth short-circuits everything else: it is handled asynchronously, the
            // caller gets code 1 at once, and install commands or links in the same command line
            // are ignored.
            return CommandLineResult(1, "", "")
        }

        commandLine.installCommand?.let { base64Command ->
            val command = installCommandFactory.create(base64Command)
            if (command != null) {
                installCommandHandlers.handle(command, false)
            } else {
                // An unparseable command is only logged, and processing continues with the
                // arguments.
                Logger.error("Provided malformed install command: $base64Command")
            }
        }

        // Keep only positional arguments: no empty values, bare quotes or options
        val dropEmpty = commandLine.arguments
            .filter { it.isNotEmpty() && it != "\"\"" && !it.startsWith("-") }

        if (dropEmpty.size > 1 || "--minimize" in commandLine.arguments) {
            dropEmpty.drop(1).forEach { arg ->
                coroutineScope.launch {
                    // Quotes are stripped and spaces percent-encoded, so "\"a b\"" becomes a%20b.
                    val protocolLink = arg.replace("\"", "").replace(" ", "%20")
                    protocolHandler.handle(protocolLink)
                }
            }
        } else if (fromSecondInstance) {
            // Only a bare relaunch from a second instance shows the window here.
            openWindow()
        }

        return CommandLineResult(0, "", "")
    }
}
