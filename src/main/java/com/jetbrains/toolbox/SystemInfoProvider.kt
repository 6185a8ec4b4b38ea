/*
 * Supplies the machine's total memory size behind an interface.
 */
package com.jetbrains.toolbox

interface SystemInfoProvider {

    fun getTotalMemory(): Long
}
