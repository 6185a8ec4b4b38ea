/*
 * Checks that the end-user agreement manager starts unaccepted, records "1.0" as the last accepted
 * version once accepted, and calls its exit callback only when acceptance is set back to false.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.JavaPreferences
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** The agreement gates start; accepting stores its version, declining calls the exit. */
class EndUserAgreementTest {
    @Test
    fun `accepting stores the version and declining exits`() {
        // Points Java preferences at a fresh temp directory, and the agreement key is made unique
        // with nanoTime, so the stored acceptance always starts empty.
        System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
        var exited = false
        val eua = EndUserAgreementManagerImpl(EuaConfig("eua_test_${System.nanoTime()}", "k", "eua.html", false), JavaPreferences) { exited = true }
        assertFalse(eua.accepted)
        eua.accepted = true
        assertTrue(eua.accepted)
        assertEquals("1.0", eua.lastAccepted)
        assertFalse(exited)
        eua.accepted = false
        assertTrue(exited)
    }
}
