/*
 * Reports total physical memory in bytes by casting the platform operating-system MXBean to its
 * com.sun.management type.
 */
package com.jetbrains.toolbox

import com.sun.management.OperatingSystemMXBean
import java.lang.management.ManagementFactory

class SystemInfoProviderImpl : SystemInfoProvider {

    override fun getTotalMemory(): Long {
        return (ManagementFactory.getOperatingSystemMXBean() as OperatingSystemMXBean).totalMemorySize
    }
}
