/*
 * Adapts a Progress to the view-model interface. The raw progress value is passed through
 * unchanged, while the view state is rebuilt through combineStates from a progress state and the
 * current I18n. Title and error are localized at that point, so the text follows the I18n flow as
 * well as progress events. Cancelling goes straight back to the wrapped Progress.
 */
package com.jetbrains.toolbox.viewmodel.progress.impl

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewState
import kotlinx.coroutines.flow.StateFlow

internal class ActionProgressViewModelImpl(
    private val actionProgress: Progress,
    i18nState: StateFlow<I18n>,
) : ActionProgressViewModel {
    override val value: StateFlow<Float> = actionProgress.value
    /**
     * A null error stays null, so only a present error is localized; every other field is copied
     * across as is.
     */
    override val state: StateFlow<ActionProgressViewState> =
        actionProgress.state.combineStates(i18nState) { state, i18n ->
            ActionProgressViewState(
                title = state.title.localize(i18n),
                type = state.type,
                totalSteps = state.totalSteps,
                isCancelable = state.isCancelable,
                isCanceled = state.isCanceled,
                error = state.error?.localize(i18n),
                isFinished = state.isFinished,
            )
        }

    /**
     * This class keeps no cancel state of its own, so isCanceled in the state is whatever the
     * wrapped Progress reports afterwards.
     */
    override fun cancel(title: LocalizableString) = actionProgress.cancel(title)
}
