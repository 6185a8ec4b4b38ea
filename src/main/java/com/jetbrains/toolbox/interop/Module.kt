/*
 * Koin modules: interopModule always includes the process runner and adds bindings for the current
 * operating system.
 */
package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.common.platform.OS
import org.koin.dsl.module

val processRunnerModule = module {
    single<ProcessRunner> { Processes }
}

val interopModule = module {
    includes(processRunnerModule)
    // OS.type is read once, when the module is built; Linux adds no bindings.
    when (OS.type) {
        OS.Type.Windows -> {
            single<Win32Processes> { Win32Integration }
            single<Win32Registry> { Win32RegistryImpl() }
        }
        OS.Type.Mac -> {
            single<PlistResolver> { PlistResolverImpl(get()) }
        }
        OS.Type.Linux -> {}
    }
}
