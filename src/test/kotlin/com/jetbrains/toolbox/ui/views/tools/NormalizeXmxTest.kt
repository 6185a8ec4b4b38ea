package com.jetbrains.toolbox.ui.views.tools

import com.jetbrains.toolbox.ui.views.tools.installed.components.normalizeXmx
import kotlin.test.Test
import kotlin.test.assertEquals

/** The tool settings screen shows the heap size in megabytes whatever unit the VM options use. */
class NormalizeXmxTest {
    @Test
    fun unitsBecomeMegabytes() {
        assertEquals(2048, normalizeXmx("2g"))
        assertEquals(512, normalizeXmx("512M"))
        assertEquals(1024, normalizeXmx("1048576k"))
        assertEquals(512, normalizeXmx("536870912"))
        assertEquals(0, normalizeXmx("lots"))
    }
}
