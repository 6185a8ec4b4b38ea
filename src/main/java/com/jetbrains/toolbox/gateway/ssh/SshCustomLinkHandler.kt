/*
 * Turns a custom link into an SSH connection string once the user confirms it. createEnvironment
 * reads the host, user and port plus launch options from the URI query and validates them through
 * SshConnectionStringParser. It then shows the addition dialog and returns a Result, or null when
 * the dialog is declined. A missing host or a parse failure throws IllegalArgumentException.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ssh.parser.ParsingResult
import com.jetbrains.toolbox.gateway.ssh.parser.SshConnectionStringParser
import kotlinx.coroutines.future.await
import java.net.URI

object SshCustomLinkHandler {

    private fun toUsernameHostString(userName: String?, host: String) = userName?.let { "$userName@$host" } ?: host

    /**
     * The trailing space keeps the port flag apart from the user and host that follow it, and no
     * port gives an empty string.
     */
    private fun toPortString(port: Int?) = port?.let { "-p $port " } ?: ""

    suspend fun createEnvironment(uri: URI, dialogService: DialogService): Result? {
        val queryParameters = uri.parseQuery()
        val hostname = queryParameters["h"] ?: throw IllegalArgumentException("'h' parameter must be specified")
        val user = queryParameters["u"]
        val port = queryParameters["p"]
        // Only the exact string "true" turns launching on; any other value, or none, means false.
        val launchIde = queryParameters["launchIde"] == "true"
        val ideHint = queryParameters["ideHint"]
        val projectHint = queryParameters["projectHint"]
        return when (val res = SshConnectionStringParser.parseUri(user = user, host = hostname, port = port)) {
            is ParsingResult.Failure -> throw IllegalArgumentException(res.reason)
            is ParsingResult.Success -> {
                if (dialogService.showEnvironmentAdditionDialog(res.host, res.user, res.port).await()) {
                    val connStr = "ssh ${toPortString(res.port)}${toUsernameHostString(user, hostname)}"
                    Result(connStr, launchIde, ideHint, projectHint)
                } else {
                    null
                }
            }
        }
    }

    data class Result(val connectionString: String,
                      val launchIde: Boolean,
                      val ideHint: String?,
                      val projectHint: String?)

}
