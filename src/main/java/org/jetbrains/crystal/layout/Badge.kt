package org.jetbrains.crystal.layout

/**
 * Visual/semantic variants of a badge anchored to a component.
 *
 * @property None No badge should be displayed.
 * @property Progress Indicates ongoing work/progress.
 * @property Active Signals an active state.
 * @property Error Error badge.
 * @property Warning Warning badge.
 * @property Notification General notification badge.
 */
public enum class Badge {
    /**
     * None stands for no badge, so Badge itself is never null for that case.
     */
    None,
    Progress,
    Active,
    Error,
    Warning,
    Notification,
}
