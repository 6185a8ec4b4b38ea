/*
 * Holds a provider's own state, like CustomRemoteEnvironmentState, but with a LocalizableString
 * label that the application translates when it shows it. Every field is final and set once by a
 * constructor.
 */
package com.jetbrains.toolbox.api.remoteDev.states;

import com.jetbrains.toolbox.api.core.ui.color.StateColor;
import com.jetbrains.toolbox.api.localization.LocalizableString;
import org.jetbrains.annotations.NotNull;

/** A provider's own state. */
public final class CustomRemoteEnvironmentStateV2 implements RemoteEnvironmentState {
  private final @NotNull LocalizableString label;
  private final @NotNull StateColor color;
  private final boolean reachable;
  /**
   * Kept as a plain string, so the full constructor can take ids outside EnvironmentStateIcons.
   */
  private final @NotNull String iconId;
  private final boolean priorityShow;

  public CustomRemoteEnvironmentStateV2(@NotNull LocalizableString label, @NotNull StateColor color, boolean reachable,
                                        @NotNull String iconId, boolean priorityShow) {
    this.label = label;
    this.color = color;
    this.reachable = reachable;
    this.iconId = iconId;
    this.priorityShow = priorityShow;
  }

  /**
   * Stores the icon's id, for example "hibernated" for EnvironmentStateIcons.Hibernated, and
   * leaves priorityShow false.
   */
  public CustomRemoteEnvironmentStateV2(@NotNull LocalizableString label, @NotNull StateColor color, boolean reachable,
                                        @NotNull EnvironmentStateIcons icon) {
    this(label, color, reachable, icon.getId(), false);
  }

  public @NotNull LocalizableString getLabel() { return label; }

  public @NotNull StateColor getColor() { return color; }

  @Override
  public boolean isReachable() { return reachable; }

  public @NotNull String getIconId() { return iconId; }

  @Override
  public boolean isPriorityShow() { return priorityShow; }
}
