/*
 * Mirrors the remote environment's name flow into the wrapper's name through RemoteNameCollector.
 */
package com.jetbrains.toolbox.gateway.wrapper

public class RemoteNameObserver(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke() {
    wrapper.remoteEnvironment.nameFlow.collect(RemoteNameCollector(wrapper))
  }
}
