/*
 * Resolves station request handlers for named endpoints from the Koin container and supplies the
 * socket addresses the services server binds to. Handler lookups go through a concurrent map keyed
 * by endpoint, which falls back to a root-scope query by string qualifier. The list of known
 * endpoints is built once, lazily, by scanning every registered definition for handler types with
 * string qualifiers. Both addresses come straight from StationConstants.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.utils.StationConstants
import java.net.UnixDomainSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.instance.InstanceFactory
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.tinylog.kotlin.Logger

class ToolboxServicesHostApplication : ServicesServerHostApplication, KoinComponent {
  private val koin = getKoin()
  private val handlers = ConcurrentHashMap<String, StationServiceRequestHandler<*, *>?>()

  override fun getServiceForEndpoint(endpoint: String): StationServiceRequestHandler<*, *>? {
    // computeIfAbsent stores only non-null results, so an endpoint with no registered handler is
    // not cached and is looked up again on every call.
    return handlers.computeIfAbsent(endpoint, ::getServiceForEndpointImpl).also {
      Logger.info("Handler for $endpoint: $it")
    }
  }

  /**
   * Computed on the first getKnownEndpoints call and then fixed, so definitions registered
   * afterwards never appear in this list.
   */
  private val computedKnownEndpoints by lazy {
    buildList {
      val processed = mutableSetOf<KClass<*>>()
      for ((_, v) in koin.instanceRegistry.instances) {
        @Suppress("UNCHECKED_CAST")
        val definition = (v as InstanceFactory<Any>).beanDefinition
        val type = definition.primaryType
        // Several registry entries can share one definition, so the scan skips repeats by primary
        // type and only the first entry seen is checked.
        if (!processed.add(type)) continue
        if (!definition.hasType(StationServiceRequestHandler::class)) continue

        val q = definition.qualifier
        @Suppress("KotlinConstantConditions")
        if (q is StringQualifier) {
          add(q.value)
        }
      }
    }.also {
      Logger.info("Computed known station endpoint list: [${it.joinToString()}]")
    }
  }

  override fun getKnownEndpoints(): List<String> {
    return computedKnownEndpoints
  }

  fun getServiceForEndpointImpl(endpoint: String): StationServiceRequestHandler<*, *>? {
    val qualifier: Qualifier = named(endpoint)
    val rootScope = koin.scopeRegistry.rootScope
    val ret: StationServiceRequestHandler<*, *>? = rootScope.getOrNull(StationServiceRequestHandler::class, qualifier)
    // Checks that the name a handler is registered under matches the endpoint in its own metaInfo;
    // this only runs when JVM assertions are enabled.
    if (ret != null) assert(ret.metaInfo.endpoint == endpoint)
    return ret
  }

  override fun getBindAddress(): UnixDomainSocketAddress {
    return StationConstants.getStationAddress()
  }

  override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? {
    return StationConstants.getAdditionalLinkAddress()
  }

}
