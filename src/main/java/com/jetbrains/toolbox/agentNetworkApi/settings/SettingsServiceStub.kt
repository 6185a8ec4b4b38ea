/*
 * Client stub and descriptor of SettingsService. getSettings and getEnvironmentDescription stream
 * values, and getEnvironmentInfo, getMostRecentEnvironmentDescription, setInstallLocation and
 * validateInstallLocation each return one reply. throwException and the other setters send one
 * call and await Unit. Each stub method packs its name and arguments into an RpcCall through
 * RpcStub.call, and the companion describes all nineteen methods under the same names.
 */
package com.jetbrains.toolbox.agentNetworkApi.settings

import com.jetbrains.toolbox.agentNetworkApi.RpcDescriptor
import com.jetbrains.toolbox.agentNetworkApi.RpcStub
import com.jetbrains.toolbox.agentNetworkApi.rpcCallable
import com.jetbrains.toolbox.agentNetworkApi.rpcParam
import com.jetbrains.toolbox.agentNetworkApi.rpcType
import kotlinx.coroutines.flow.Flow
import com.jetbrains.toolbox.environment.dto.EnvironmentDescriptorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.DirectoryValidationErrorDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.EnvironmentDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.HttpLoggingVerbosityDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LoggingLevelDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.ProxyDto
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.SettingsDto
import kotlinx.rpc.RpcClient

/** The kRPC client stub and descriptor of [SettingsService] (what the compiler plugin would generate). */
@Suppress("ClassName", "UNCHECKED_CAST")
class `SettingsService$$rpcServiceStub`(id: Long, client: RpcClient) : RpcStub({ Companion }, id, client), SettingsService {
  // This method does not suspend: the Flow comes back at once and yields SettingsDto values. That
  // matches nonSuspend = true and the element type declared in the descriptor.
  override fun getSettings(): Flow<SettingsDto> = client.callServerStreaming(call("getSettings"))
  override suspend fun getEnvironmentInfo(): EnvironmentDto = client.call(call("getEnvironmentInfo"))
  // This streams EnvironmentDescriptorDto values, while getMostRecentEnvironmentDescription
  // returns a single one through a suspend call; both use the same element type.
  override fun getEnvironmentDescription(): Flow<EnvironmentDescriptorDto> = client.callServerStreaming(call("getEnvironmentDescription"))
  override suspend fun getMostRecentEnvironmentDescription(): EnvironmentDescriptorDto = client.call(call("getMostRecentEnvironmentDescription"))
  // The expression-bodied setters give client.call an explicit Unit type argument, which also
  // fixes each override's inferred return type as Unit.
  override suspend fun setUpdateAllAutomatically(value: Boolean) = client.call<Unit>(call("setUpdateAllAutomatically", value))
  override suspend fun setInstantRollback(value: Boolean) = client.call<Unit>(call("setInstantRollback", value))
  // Unlike the other setters, this one returns a String reply, declared as rpcType<String> in the
  // companion.
  override suspend fun setInstallLocation(value: String): String = client.call(call("setInstallLocation", value))
  // The descriptor uses the nullable rpcType<DirectoryValidationErrorDto?>, so a null reply is
  // accepted and returned unchanged.
  override suspend fun validateInstallLocation(value: String): DirectoryValidationErrorDto? = client.call(call("validateInstallLocation", value))
  override suspend fun setAllowPatches(value: Boolean) = client.call<Unit>(call("setAllowPatches", value))
  override suspend fun setLoggingLevel(value: LoggingLevelDto) = client.call<Unit>(call("setLoggingLevel", value))
  override suspend fun setHttpLoggingVerbosity(value: HttpLoggingVerbosityDto) = client.call<Unit>(call("setHttpLoggingVerbosity", value))
  override suspend fun setUseStaging(value: Boolean) = client.call<Unit>(call("setUseStaging", value))
  override suspend fun throwException() = client.call<Unit>(call("throwException"))
  override suspend fun setProxyType(value: ProxyDto.Type) = client.call<Unit>(call("setProxyType", value))
  override suspend fun setProxyConfigurationUrl(value: String) = client.call<Unit>(call("setProxyConfigurationUrl", value))
  override suspend fun setProxyHost(value: String) = client.call<Unit>(call("setProxyHost", value))
  // The port travels as a boxed Int in the argument array and comes back through p[0] as Int. A
  // value of any other type there would fail that cast with a ClassCastException.
  override suspend fun setProxyPort(value: Int) = client.call<Unit>(call("setProxyPort", value))
  override suspend fun setProxyUsername(value: String) = client.call<Unit>(call("setProxyUsername", value))
  override suspend fun setProxyPassword(value: String) = client.call<Unit>(call("setProxyPassword", value))

  // Each invoke lambda below reads only p[0], because every setter and validateInstallLocation
  // take one parameter named "value". The casts follow the rpcParam types, so changing a parameter
  // type means changing both.
  companion object : RpcDescriptor<SettingsService>(
    "com.jetbrains.toolbox.agentNetworkApi.settings.SettingsService", { id, c -> `SettingsService$$rpcServiceStub`(id, c) },
    rpcCallable("getSettings", rpcType<SettingsDto>(), true) { s, _ -> s.getSettings() },
    rpcCallable("getEnvironmentInfo", rpcType<EnvironmentDto>(), false) { s, _ -> s.getEnvironmentInfo() },
    rpcCallable("getEnvironmentDescription", rpcType<EnvironmentDescriptorDto>(), true) { s, _ -> s.getEnvironmentDescription() },
    rpcCallable("getMostRecentEnvironmentDescription", rpcType<EnvironmentDescriptorDto>(), false) { s, _ -> s.getMostRecentEnvironmentDescription() },
    rpcCallable("setUpdateAllAutomatically", rpcType<Unit>(), false, rpcParam<Boolean>("value")) { s, p -> s.setUpdateAllAutomatically(p[0] as Boolean) },
    rpcCallable("setInstantRollback", rpcType<Unit>(), false, rpcParam<Boolean>("value")) { s, p -> s.setInstantRollback(p[0] as Boolean) },
    rpcCallable("setInstallLocation", rpcType<String>(), false, rpcParam<String>("value")) { s, p -> s.setInstallLocation(p[0] as String) },
    rpcCallable("validateInstallLocation", rpcType<DirectoryValidationErrorDto?>(), false, rpcParam<String>("value")) { s, p -> s.validateInstallLocation(p[0] as String) },
    rpcCallable("setAllowPatches", rpcType<Unit>(), false, rpcParam<Boolean>("value")) { s, p -> s.setAllowPatches(p[0] as Boolean) },
    rpcCallable("setLoggingLevel", rpcType<Unit>(), false, rpcParam<LoggingLevelDto>("value")) { s, p -> s.setLoggingLevel(p[0] as LoggingLevelDto) },
    rpcCallable("setHttpLoggingVerbosity", rpcType<Unit>(), false, rpcParam<HttpLoggingVerbosityDto>("value")) { s, p -> s.setHttpLoggingVerbosity(p[0] as HttpLoggingVerbosityDto) },
    rpcCallable("setUseStaging", rpcType<Unit>(), false, rpcParam<Boolean>("value")) { s, p -> s.setUseStaging(p[0] as Boolean) },
    rpcCallable("throwException", rpcType<Unit>(), false) { s, _ -> s.throwException() },
    rpcCallable("setProxyType", rpcType<Unit>(), false, rpcParam<ProxyDto.Type>("value")) { s, p -> s.setProxyType(p[0] as ProxyDto.Type) },
    rpcCallable("setProxyConfigurationUrl", rpcType<Unit>(), false, rpcParam<String>("value")) { s, p -> s.setProxyConfigurationUrl(p[0] as String) },
    rpcCallable("setProxyHost", rpcType<Unit>(), false, rpcParam<String>("value")) { s, p -> s.setProxyHost(p[0] as String) },
    rpcCallable("setProxyPort", rpcType<Unit>(), false, rpcParam<Int>("value")) { s, p -> s.setProxyPort(p[0] as Int) },
    rpcCallable("setProxyUsername", rpcType<Unit>(), false, rpcParam<String>("value")) { s, p -> s.setProxyUsername(p[0] as String) },
    rpcCallable("setProxyPassword", rpcType<Unit>(), false, rpcParam<String>("value")) { s, p -> s.setProxyPassword(p[0] as String) },
  )
}
