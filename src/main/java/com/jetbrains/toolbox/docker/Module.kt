/*
 * Registers a Koin module that provides one shared, command-line based DockerEngine.
 */
package com.jetbrains.toolbox.docker

import com.jetbrains.toolbox.docker.cli.DockerCli
import com.jetbrains.toolbox.interop.ProcessRunner
import kotlinx.coroutines.CoroutineScope
import org.koin.dsl.module

val dockerModule = module(createdAtStart = false) {
    single<DockerEngine> {
        // ProcessRunner and CoroutineScope must be available from Koin when the engine is first
        // requested.
        DockerCli(get<ProcessRunner>(), get<CoroutineScope>())
    }
}
