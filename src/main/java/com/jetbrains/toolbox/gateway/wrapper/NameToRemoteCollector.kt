/*
 * Writes each received name into the remote environment's name flow, which is cast to
 * MutableStateFlow so it can be assigned.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

public class NameToRemoteCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    (wrapper.remoteEnvironment.nameFlow as MutableStateFlow<String>).value = value
  }
}
