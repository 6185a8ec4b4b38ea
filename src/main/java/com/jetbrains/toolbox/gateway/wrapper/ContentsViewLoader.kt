/*
 * Fetches the remote environment's contents view, records on the wrapper whether it is an SSH
 * view, and returns it unchanged, so each call refreshes that flag.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView

public class ContentsViewLoader(
  private val wrapper: JavaPluginApiEnvironmentWrapper,
) {
  public suspend operator fun invoke(): EnvironmentContentsView {
    val contentsView = wrapper.remoteEnvironment.getContentsView()
    wrapper.isSshEnvironment = contentsView is SshEnvironmentContentsView
    return contentsView
  }
}
