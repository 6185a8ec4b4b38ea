/*
 * Copies each name emitted by the wrapper's name flow into the remote environment.
 */
package com.jetbrains.toolbox.gateway.wrapper

public class NameFlowPusher(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke() {
    wrapper.name.collect(NameToRemoteCollector(wrapper))
  }
}
