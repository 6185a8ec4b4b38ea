package com.jetbrains.toolbox.tools.model

/**
 * Both collections default to empty, so dependsOn stays false unless both are overridden.
 */
public interface WithSideEffects {
    public val sideEffects: Collection<SideEffect>
        get() = emptyList()
    public val runAfter: Collection<SideEffect>
        get() = emptyList()

    /** Returns `true` if any of [other]'s side effects is part of our [runAfter] */
    fun dependsOn(other: WithSideEffects): Boolean {
        return other.sideEffects.any { it in runAfter }
    }
}
