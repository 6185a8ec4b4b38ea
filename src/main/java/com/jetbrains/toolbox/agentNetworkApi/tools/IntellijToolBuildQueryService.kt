/*
 * Declares the remote query interface for tool builds together with its client side. A caller gets
 * an implementation from the companion's createInstance. Each method call then becomes an RpcCall
 * that names the method, carries the rules set, and is sent through the shared RpcClient under the
 * stub id. On the serving side, the same companion's callable table maps each method name to an
 * invokator object that casts the argument back and calls the real implementation.
 */
package com.jetbrains.toolbox.agentNetworkApi.tools

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSearchRuleDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UniversalIntellijToolBuildDescriptorDto
import kotlin.reflect.typeOf
import kotlinx.rpc.RpcCall
import kotlinx.rpc.RpcClient
import kotlinx.rpc.annotations.Rpc
import kotlinx.rpc.descriptor.RpcCallable
import kotlinx.rpc.descriptor.RpcCallableDefault
import kotlinx.rpc.descriptor.RpcParameterDefault
import kotlinx.rpc.descriptor.RpcServiceDescriptor
import kotlinx.rpc.descriptor.RpcTypeDefault

@Rpc
public interface IntellijToolBuildQueryService {
  /**
   * The list-returning lookups give every match, while the findLatest variants return a single
   * descriptor or null.
   */
  public suspend fun findInstalledTools(rules: Set<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>

  public suspend fun findAvailableTools(rules: Set<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto>

  public suspend fun findLatestInstalledTool(rules: Set<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto?

  public suspend fun findLatestAvailableTool(rules: Set<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto?

  public class `$rpcServiceStub`(
    private val __rpc_stub_id: Long,
    private val __rpc_client: RpcClient,
  ) : IntellijToolBuildQueryService {
    // Each stub method wraps its argument in a one-element array, and the invokator reads it back
    // as parameters[0], so argument order and count must stay in step between the two.
    override suspend fun findInstalledTools(rules: Set<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto> {
        return __rpc_client.call(RpcCall(Companion, "findInstalledTools", arrayOf(rules), __rpc_stub_id))
    }

    override suspend fun findAvailableTools(rules: Set<ToolSearchRuleDto>): List<UniversalIntellijToolBuildDescriptorDto> {
        return __rpc_client.call(RpcCall(Companion, "findAvailableTools", arrayOf(rules), __rpc_stub_id))
    }

    override suspend fun findLatestInstalledTool(rules: Set<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto? {
        return __rpc_client.call(RpcCall(Companion, "findLatestInstalledTool", arrayOf(rules), __rpc_stub_id))
    }

    override suspend fun findLatestAvailableTool(rules: Set<ToolSearchRuleDto>): UniversalIntellijToolBuildDescriptorDto? {
        return __rpc_client.call(RpcCall(Companion, "findLatestAvailableTool", arrayOf(rules), __rpc_stub_id))
    }

    public companion object : RpcServiceDescriptor<IntellijToolBuildQueryService> {
        /**
         * This is a plain string, so renaming or moving the interface leaves it unchanged unless
         * it is edited here too.
         */
        override val fqName: String = "com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService"

        /**
         * Each key must equal the method name passed in the stub's RpcCall. Return types come from
         * typeOf, so the single-result methods keep their nullable type.
         */
        private val callableMap: Map<String, RpcCallable<IntellijToolBuildQueryService>> = mapOf(
            "findInstalledTools" to RpcCallableDefault("findInstalledTools", RpcTypeDefault(typeOf<List<UniversalIntellijToolBuildDescriptorDto>>(), listOf()), FindInstalledToolsInvokator,
                arrayOf(RpcParameterDefault("rules", RpcTypeDefault(typeOf<Set<ToolSearchRuleDto>>(), listOf()), false, listOf())), false),
            "findAvailableTools" to RpcCallableDefault("findAvailableTools", RpcTypeDefault(typeOf<List<UniversalIntellijToolBuildDescriptorDto>>(), listOf()),
                FindAvailableToolsInvokator, arrayOf(RpcParameterDefault("rules", RpcTypeDefault(typeOf<Set<ToolSearchRuleDto>>(), listOf()), false, listOf())), false),
            "findLatestInstalledTool" to RpcCallableDefault("findLatestInstalledTool", RpcTypeDefault(typeOf<UniversalIntellijToolBuildDescriptorDto?>(), listOf()),
                FindLatestInstalledToolInvokator, arrayOf(RpcParameterDefault("rules", RpcTypeDefault(typeOf<Set<ToolSearchRuleDto>>(), listOf()), false, listOf())), false),
            "findLatestAvailableTool" to RpcCallableDefault("findLatestAvailableTool", RpcTypeDefault(typeOf<UniversalIntellijToolBuildDescriptorDto?>(), listOf()),
                FindLatestAvailableToolInvokator, arrayOf(RpcParameterDefault("rules", RpcTypeDefault(typeOf<Set<ToolSearchRuleDto>>(), listOf()), false, listOf())), false),
        )

        override val callables: Map<String, RpcCallable<IntellijToolBuildQueryService>> get() = callableMap

        /**
         * A name that is not in the table, such as a misspelled method name, yields null.
         */
        override fun getCallable(name: String): RpcCallable<IntellijToolBuildQueryService>? = callableMap[name]

        /**
         * The serviceId becomes the stub id stamped on every call that the returned stub makes.
         */
        override fun createInstance(serviceId: Long, client: RpcClient): IntellijToolBuildQueryService = `$rpcServiceStub`(serviceId, client)
    }
  }
}
