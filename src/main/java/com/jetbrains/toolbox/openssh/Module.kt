/*
 * Registers Koin bindings for the OpenSSH layer. The validator and the paths provider are single
 * instances. SshAgentInterface and OpenSsh are factories, so each lookup builds a new object. The
 * two factory interfaces are singletons that wrap Koin's get with parametersOf: a caller passes
 * its values through a plain function call, and the container supplies the remaining dependencies.
 */
package com.jetbrains.toolbox.openssh

import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

val openSshModule = module {
    single<SshExecutableValidator> {
        SshExecutableValidatorImpl()
    }

    single<CommonOpenSshPathsProvider> {
        CommonOpenSshPathsProviderImpl(get())
    }

    single<SshAgentInterfaceFactory> {
        SshAgentInterfaceFactory { initialEnvironment, onAskpassRequestListeners, scope ->
            get {
                // Forwards the three call arguments as Koin parameters, which the
                // SshAgentInterface factory below reads back to build a fresh CliSshAgentInterface
                // per call.
                parametersOf(initialEnvironment, onAskpassRequestListeners, scope)
            }
        }
    }

    // Parameters are resolved by type, so the lookup order matters
    factory<SshAgentInterface> { parametersHolder ->
        CliSshAgentInterface(
            scope = parametersHolder.get(),
            onAskpassRequestListeners = parametersHolder.get(),
            initialEnvironment = parametersHolder.get()
        )
    }

    // The seven caller values come from the parameters sent by OpenSshFactory. The validator,
    // agent factory, file system and scope are resolved from the container, so all four must be
    // registered there.
    factory<OpenSsh> { parametersHolder ->
        OpenSshAskpassRunner(
            sshExecutable = parametersHolder.get(),
            connectionInfo = parametersHolder.get(),
            beforeSshListeners = parametersHolder.get(),
            afterSshListeners = parametersHolder.get(),
            beforeSshAddListeners = parametersHolder.get(),
            afterSshAddListeners = parametersHolder.get(),
            onAskpassRequestSshAddListeners = parametersHolder.get(),
            validator = get(),
            sshAgentInterfaceFactory = get(),
            fileSystem = get(),
            scope = get()
        )
    }

    single<OpenSshFactory> {
        OpenSshFactory { sshExecutable, connectionInfo, beforeSshListeners, afterSshListeners, beforeSshAddListeners, afterSshAddListeners, onAskpassRequestSshAddListeners ->
            get {
                // Passes all seven arguments unchanged, in the order the OpenSsh factory reads
                // them.
                parametersOf(
                    sshExecutable,
                    connectionInfo,
                    beforeSshListeners,
                    afterSshListeners,
                    beforeSshAddListeners,
                    afterSshAddListeners,
                    onAskpassRequestSshAddListeners
                )
            }
        }
    }
}
