/*
 * Runs the wrapper's connect step as a suspending, callable object.
 */
package com.jetbrains.toolbox.gateway.wrapper

public class ConnectActionRunner(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke() {
    wrapper.connect()
  }
}
