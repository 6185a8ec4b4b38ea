/*
 * An immutable state that a provider defines itself, with a plain string label, badge colours, an
 * icon id and two flags. The application reads the flags through the RemoteEnvironmentState
 * methods.
 */
package com.jetbrains.toolbox.api.remoteDev.states;

import com.jetbrains.toolbox.api.core.ui.color.StateColor;
import org.jetbrains.annotations.NotNull;

/** A provider's own state with a plain-text label. */
@Deprecated
public final class CustomRemoteEnvironmentState implements RemoteEnvironmentState {
  private final @NotNull String label;
  private final @NotNull StateColor color;
  private final boolean reachable;
  /**
   * The icon is given as a raw string and stored without any check against a known set.
   */
  private final @NotNull String iconId;
  private final boolean priorityShow;

  public CustomRemoteEnvironmentState(@NotNull String label, @NotNull StateColor color, boolean reachable,
                                      @NotNull String iconId, boolean priorityShow) {
    this.label = label;
    this.color = color;
    this.reachable = reachable;
    this.iconId = iconId;
    this.priorityShow = priorityShow;
  }

  /**
   * Leaves priorityShow false, so this state does not take the place of the connection's state.
   */
  public CustomRemoteEnvironmentState(@NotNull String label, @NotNull StateColor color, boolean reachable, @NotNull String iconId) {
    this(label, color, reachable, iconId, false);
  }

  public @NotNull String getLabel() { return label; }

  public @NotNull StateColor getColor() { return color; }

  @Override
  public boolean isReachable() { return reachable; }

  public @NotNull String getIconId() { return iconId; }

  @Override
  public boolean isPriorityShow() { return priorityShow; }
}
