/*
 * Copies each name received from a flow into the wrapper's name value.
 */
package com.jetbrains.toolbox.gateway.wrapper

import kotlinx.coroutines.flow.FlowCollector

public class RemoteNameCollector(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    wrapper.name.value = value
  }
}
