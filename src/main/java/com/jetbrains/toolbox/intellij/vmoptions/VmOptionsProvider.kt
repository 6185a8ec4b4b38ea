/*
 * A read-only view of parsed VM options, with Xmx and system-property lookups.
 */
package com.jetbrains.toolbox.intellij.vmoptions

interface VmOptionsProvider {
    val options: List<VmOption>

    val xmx: VmOption.Xmx?

    fun getSystemProperty(name: String): VmOption?
}
