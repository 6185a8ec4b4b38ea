/*
 * Encodes a JSON install payload in Base64, decodes it with InstallCommandFactory and dispatches
 * the result through InstallCommandHandlers. Each handler completes a deferred that the test
 * awaits. Dispatch runs in GlobalScope, so results arrive asynchronously and every await is
 * bounded by a timeout.
 */
package com.jetbrains.toolbox.installCommands

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.URI
import java.net.URL
import java.util.Base64
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * `--install-command <base64>` is decoded into its commands, and each goes to its handler
 * (join an organisation, join a public session); a command without support is passed over, and
 * a payload that doesn't decode gives no commands.
 */
class InstallCommandTest {
    @Test
    fun `a base64 install command is decoded and dispatched to its handlers`() = runBlocking {
        // The payload is version 1 with three commands. "jt" carries a machine-config URL, "dt" a
        // tool list and "jpc" a session URL. The size check of 3 shows "dt" decodes as well,
        // although none of the three handlers takes it.
        val json = """{"v": 1, "cs": [{"c": "jt", "mc": "http://localhost:8765/api/machine-config"},
            {"c": "dt", "t": [{"id": "demo-ide", "v": "2026.1", "l": true}]}, {"c": "jpc", "surl": "https://cwm.example/session"}]}"""
        // The !! fails the test at once if this valid payload decodes to null.
        val commands = InstallCommandFactory().create(Base64.getEncoder().encodeToString(json.toByteArray()))!!
        assertEquals(3, commands.commands.size)
        val joined = CompletableDeferred<URL>()
        val session = CompletableDeferred<URI>()
        // The JoinCwmInTbe handler throws if reached, since no command in the payload should map
        // to it.
        InstallCommandHandlers(
            object : JoinTbeCommandHandler { override suspend fun handle(command: InstallCommand.JoinTbe) { joined.complete(command.machineConfigUrl) } },
            object : JoinCwmInTbeCommandHandler { override suspend fun handle(command: InstallCommand.JoinCwmInTbe) = error("not sent") },
            object : JoinPublicCwmCommandHandler { override suspend fun handle(command: InstallCommand.JoinPublicCwm) { session.complete(command.sessionURL) } },
            GlobalScope,
        ).handle(commands, signatureChecked = false)
        // Each await is capped at five seconds, so a command that is never dispatched fails the
        // test instead of hanging it.
        assertEquals(URL("http://localhost:8765/api/machine-config"), withTimeout(5_000) { joined.await() })
        assertEquals(URI("https://cwm.example/session"), withTimeout(5_000) { session.await() })
        // A payload with version 2 decodes to null, not to an empty command list.
        assertNull(InstallCommandFactory().create(Base64.getEncoder().encodeToString("""{"v": 2, "cs": []}""".toByteArray())))
    }
}
