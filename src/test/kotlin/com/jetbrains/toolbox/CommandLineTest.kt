/*
 * Checks how CommandLine reads the install flags and their values.
 */
package com.jetbrains.toolbox

import okio.Path.Companion.toPath
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CommandLineTest {
    @Test
    fun `install mode flags are read with their values`() {
        val cl = CommandLine(arrayOf("--install", "--install-target", "/opt/tb", "--wait-for-pid", "42"))
        assertTrue(cl.isInstallMode)
        assertEquals("/opt/tb".toPath(), cl.installTarget)
        assertEquals(42L, cl.waitForPid)
        assertNull(cl.installSource)
    }

    @Test
    fun `a flag given last or blank has no value`() {
        // A blank value and a flag with nothing after it both yield null; without --wait-for-pid
        // the pid is 0.
        assertNull(CommandLine(arrayOf("--install-target", " ")).installTarget)
        assertNull(CommandLine(arrayOf("--auto-update")).autoUpdate)
        assertEquals(0L, CommandLine(emptyArray()).waitForPid)
        // A non-numeric pid throws when the property is read, not when CommandLine is constructed.
        assertThrows<NumberFormatException> { CommandLine(arrayOf("--wait-for-pid", "x")).waitForPid }
    }
}
