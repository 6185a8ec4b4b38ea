package com.jetbrains.toolbox.api.remoteDev.environments;

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector;
import org.jetbrains.annotations.NotNull;

/** The provider forwards ports of the environment to this machine. */
@FunctionalInterface
public interface PortForwardingCapableEnvironmentContentsView extends EnvironmentContentsView {
  @NotNull HostTunnelConnector getHostTunnelConnector();
}
