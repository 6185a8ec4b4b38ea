package com.jetbrains.toolbox.common

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress.ProgressType
import java.io.Closeable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The progress of one action, counted in steps from [progress] up to the total steps (unknown
 * while 0 or less). Closing it marks it finished.
 */
class ActionProgress(
    progress: Long,
    title: LocalizableString,
    type: ProgressType = ProgressType.NORMAL,
    totalSteps: Long = 0,
    indeterminate: Boolean = type == ProgressType.INDETERMINATE,
) : Progress, Closeable {
    private val _state = MutableStateFlow(
        ProgressState(title, if (indeterminate) ProgressType.INDETERMINATE else type, totalSteps)
    )
    override val state: StateFlow<ProgressState> = _state.asStateFlow()

    private val step = MutableStateFlow(progress)
    private val _value = MutableStateFlow(0f)
    override val value: StateFlow<Float> = _value.asStateFlow()

    val currentStep: Long get() = step.value

    init {
        publish()
    }

    private fun publish() {
        val total = _state.value.totalSteps
        _value.value = if (total > 0) (step.value.toFloat() / total).coerceIn(0f, 1f) else 0f
    }

    /** Moves on by [steps]. */
    fun advance(steps: Long) {
        step.update { it + steps }
        publish()
    }

    /** Sets the current step. */
    fun update(currentStep: Long) {
        step.value = currentStep
        publish()
    }

    fun update(title: LocalizableString, isCancelable: Boolean = _state.value.isCancelable) =
        _state.update { it.copy(title = title, isCancelable = isCancelable) }

    fun totalSteps(totalSteps: Long) {
        _state.update { it.copy(totalSteps = totalSteps) }
        publish()
    }

    /** Starts over at step 0 with a new type, total, title and cancelability. */
    fun reset(type: ProgressType, totalSteps: Long, title: LocalizableString, isCancelable: Boolean) {
        step.value = 0
        _state.update { it.copy(type = type, totalSteps = totalSteps, title = title, isCancelable = isCancelable, error = null) }
        publish()
    }

    fun error(error: LocalizableString) = _state.update { it.copy(error = error) }

    override fun cancel(reason: LocalizableString) = _state.update { it.copy(title = reason, isCanceled = true) }

    override fun close() = _state.update { it.copy(isFinished = true) }
}

/** Suspends until the progress is finished. */
suspend fun Progress.awaitFinish() {
    state.first { it.isFinished }
}
