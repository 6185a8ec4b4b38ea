package com.jetbrains.toolbox.api.remoteDev.states

import com.jetbrains.toolbox.api.core.ui.color.StateColor
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import kotlinx.coroutines.flow.MutableStateFlow

/** The icons a state badge can show. */
enum class EnvironmentStateIcons(val id: String) {
    Active("active"),
    Error("error"),
    Hibernated("hibernated"),
    Connecting("connecting"),
    Offline("offline"),
    NoIcon("no-icon"),
}

/** The colours the application uses for its standard states, for providers' own states. */
interface EnvironmentStateColorPalette {
    fun getColor(state: StandardRemoteEnvironmentState): StateColor

    operator fun get(state: StandardRemoteEnvironmentState): StateColor = getColor(state)
}

/** The line shown under an environment's name. */
sealed interface EnvironmentDescription {
    data class General(val description: LocalizableString?) : EnvironmentDescription

    /** A running operation; [progressState] goes from 0 to 1 unless [isIndefinite]. */
    class Progress(val description: LocalizableString, val isIndefinite: Boolean) : EnvironmentDescription {
        val progressState: MutableStateFlow<Float> = MutableStateFlow(0f)
    }

    data class Error(val error: Throwable) : EnvironmentDescription
}

/**
 * A problem of an environment, with the actions that fix it. A transient issue goes away by
 * itself; one that needs manual attention is fatal until the user acts.
 */
data class EnvironmentIssue(
    val description: LocalizableString,
    val fixes: List<RunnableActionDescription>,
    val isTransient: Boolean = false,
    val needsManualAttention: Boolean = false,
) {
    val isFatal: Boolean get() = needsManualAttention
}
