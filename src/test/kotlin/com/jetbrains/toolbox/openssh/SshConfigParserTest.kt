/*
 * Feeds SshConfigParser lines shaped like ssh -G output and checks three things: keys match
 * regardless of case, the first IdentityAgent wins, and a quoted IdentityFile loses its quotes but
 * keeps its space, even with a line that has no value in between.
 */
package com.jetbrains.toolbox.openssh

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class SshConfigParserTest {
    @Test
    fun `reads identity agent and files from ssh -G output`() {
        val dump = """
            host dev
            user me
            IdentityFile ~/.ssh/id_ed25519
            identityfile "/home/me/keys/work key"
            identityagent /run/user/1000/agent.sock
            IdentityAgent /ignored/second.sock
            nonsense
        """.trimIndent().lines()
        val parser = SshConfigParser(dump)
        assertEquals("/run/user/1000/agent.sock", parser.getIdentityAgent())
        assertEquals(listOf("~/.ssh/id_ed25519", "/home/me/keys/work key"), parser.getIdentityFiles())
    }
}
