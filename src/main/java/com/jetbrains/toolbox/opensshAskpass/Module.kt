/*
 * Koin module registering the askpass deployer and the service starter as singletons, so every
 * consumer shares one deployer and its cached executable location. Their dependencies come from
 * other modules through get.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.FileSystem
import org.koin.dsl.module

val openSshAskpassModule = module {
    single {
        AskpassScriptDeployer(
            osIntegrationManager = get<OSIntegrationManager>(),
            fileSystem = get<FileSystem>()
        )
    }
    single<AskpassServiceStarter> {
        AskpassServiceStarterImpl(
            scriptDeployer = get<AskpassScriptDeployer>(),
            wellKnownPaths = get<WellKnownPaths>()
        )
    }
}
