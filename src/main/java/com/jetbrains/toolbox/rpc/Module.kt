/*
 * Declares the Koin bindings for RPC between Toolbox processes: a shared core of serializers,
 * agent version and handshake, plus separate server and client modules that each include it. The
 * serializer alias and strict version provider feed HandshakeProcedure, which the server singleton
 * and each client instance resolve from the container.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.agentNetworkApiUtils.AgentNetworkApiInfoProvider
import com.jetbrains.toolbox.settings.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.modules.SerializersModule
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

private val serializersModule = module {
  // Aliases the serializers registered under "channelSerializers" so RPC code can request them by
  // the RpcSerializer.Rpc qualifier.
  single<SerializersModule>(named(RpcSerializer.Rpc)) { get(named("channelSerializers")) }
}

val agentVersionName: StringQualifier = named("agentVersion")
private val withStrictAgentVersion: StringQualifier = named("withStrictAgentVersion")

private val rpcCoreModule = module {
  single<String>(agentVersionName) {
    // Snapshot builds report their build identifier; release builds report the numeric build
    // number as text.
    val buildNumber = if (Build.isSNAPSHOT) {
      Build.buildIdentifier
    } else {
      Build.buildNumber.toString()
    }
    buildNumber
  }


  // Gets the strict provider, so the handshake advertises this build's agent version.
  single<HandshakeProcedure> {
    HandshakeProcedure(
      get(withStrictAgentVersion)
    )
  }


  // Same versions as the default provider, but carrying this build's agent version string
  single<AgentNetworkApiInfoProvider>(withStrictAgentVersion) {
    val agentVersion = get<String>(agentVersionName)
    val original = get<AgentNetworkApiInfoProvider>()
    // Both values are computed once, when the singleton is created.
    object : AgentNetworkApiInfoProvider {
      override val version: AgentNetworkApiInfoProvider.VersionNumber =
        original.version.copy(agentVersion = agentVersion)
      override val minimalVersion: AgentNetworkApiInfoProvider.VersionNumber =
        original.minimalVersion.copy(agentVersion = agentVersion)
    }
  }
}

val rpcServerModule = module {
  includes(serializersModule, rpcCoreModule)

  single<RemoteToolboxServer> {
    RemoteToolboxServerImpl(
      getAll(),
      get(),
      get(),
      get(),
      get<SettingsManager>().settings,
      get(),
    )
  }
}

val rpcClientModule = module {
  includes(serializersModule, rpcCoreModule)

  factory<RemoteToolboxClient> { parameters ->
    val logMetrics = getOrNull<SettingsManager>()?.settings?.value?.internal?.logTransportMetrics ?: false
    RemoteToolboxClientImpl(
      process = parameters.get(),
      handshakeProcedure = get(),
      supportsRedeploy = parameters.get(),
      exitTrigger = get(),
      connectionScope = parameters.get(),
      dialogManager = get(),
      selfSettings = get<SettingsManager>().settings,
      clock = get(),
      logMetrics = logMetrics
    )
  }

  single<RemoteToolboxClientFactory> {
    object : RemoteToolboxClientFactory {
      override fun create(
        process: RemoteToolboxProcess,
        supportsRedeploy: Boolean,
        scope: CoroutineScope
      ): RemoteToolboxClient {
        // Resolves through the factory binding, so each call builds a new client; the three
        // parameters have distinct types for the parameters.get() lookups.
        return get {
          parametersOf(
            process,
            scope,
            supportsRedeploy
          )
        }
      }
    }
  }
}
