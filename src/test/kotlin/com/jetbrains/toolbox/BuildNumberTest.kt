/*
 * Build numbers order by their numeric parts, so 2.10 follows 2.9; '-' splits parts like '.', and
 * majorVersion is the first part.
 */
package com.jetbrains.toolbox

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BuildNumberTest {
    @Test
    fun `build numbers compare by numeric components`() {
        assertTrue(BuildNumber("2.10") > BuildNumber("2.9"))
        assertTrue(BuildNumber("2.8") < BuildNumber("2.8.1"))
        assertEquals(0, BuildNumber("2.8-1").compareTo(BuildNumber("2.8.1")))
        assertEquals("241", BuildNumber("241.1234.5").majorVersion())
    }
}
