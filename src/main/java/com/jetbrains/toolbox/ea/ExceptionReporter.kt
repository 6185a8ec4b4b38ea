/*
 * Watches the collector's exception list and, whenever it is non-empty, logs each exception to
 * usage statistics, then decides whether to submit the batch. The decision comes from the
 * automatic-submission setting, the current modal UI state, or a snackbar the user answers. The
 * same inputs decide whether the batch is removed from the collector's shared list. Ids returned
 * by the submitter become view links, and after a manual choice a second snackbar offers to open
 * the first link.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ExceptionReporter(
    private val exceptionCollector: ExceptionCollector,
    private val exceptionSubmitter: ExceptionSubmitter,
    private val snackbarManager: SnackbarManager,
    private val settings: StateFlow<SelfSettings>,
    private val urlHandler: UrlHandler,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope = GlobalScope,
    private val viewUrlBase: String = "https://ea.jetbrains.com/browser/ea_reports/",
    private val uiGlobalState: UIGlobalState
) {

    init {
        // Collection starts as soon as the object is constructed; the empty-list filter stops the
        // empty list left after a removal from starting another round.
        coroutineScope.launch {
            exceptionCollector.exceptions
                .filter { it.isNotEmpty() }
                .collect(::handle)
        }
    }

    private suspend fun handle(exceptions: List<ExceptionData>) {
        exceptions.forEach {
            statisticsManager.logger.log(
                Fus.Counters.Exceptions.exception,
                it.className,
                it.shortStackTrace
            )
        }

        // The setting is read once, so the decision, the removal and the sanitizing all use the
        // same value for this batch.
        val submitAutomatically = settings.value.advanced.submitExceptionsAutomatically
        val (shouldSubmit, userMadeChoiceExplicitly) = shouldBeSubmitted(
            exceptions,
            submitAutomatically
        )

        // Removal runs before any submission, even when nothing is sent; a batch stays queued only
        // when no modal error is shown, submission is manual and the snackbar ended with NoAction.
        removeIfConsideredHandled(exceptions, submitAutomatically, userMadeChoiceExplicitly)

        if (!shouldSubmit) return

        // Submissions that return null are dropped; each returned id is appended to viewUrlBase,
        // so id 123 becomes viewUrlBase followed by 123.
        val urls = exceptions
            .mapNotNull {
                exceptionSubmitter.submit(
                    if (submitAutomatically) it.sanitize() else it
                )
            }
            .map { URI(viewUrlBase + it) }

        if (urls.any()) {
            Logger.info("Submitted reports ${urls.joinToString()}")
            if (!submitAutomatically) {
                // Launched separately so handle does not wait for the snackbar; only the first
                // link is opened even when several reports were sent.
                coroutineScope.launch {
                    val result = snackbarManager.showSnackbar(
                        snackbarManager.exceptionSubmitted(urls.size)
                    )
                    if (result == SnackbarResult.PrimaryAction) urlHandler.openUrl(
                        urls.first().toString()
                    )
                }
            }
        }
    }

    /**
     * Returns a pair of (submit, user made a choice explicitly).
     */
    private suspend fun shouldBeSubmitted(
        exceptions: List<ExceptionData>,
        submitAutomatically: Boolean
    ): Pair<Boolean, Boolean> {
        val uiState = uiGlobalState.state.value
        // With an UnhandledError modal showing, or automatic submission on, no snackbar is shown
        // and the result is never counted as an explicit choice.
        return if (uiState is UIModalState.UnhandledError || submitAutomatically) {
            submitAutomatically to false
        } else {
            val snackbarResult = snackbarManager.showSnackbar(
                snackbarManager.exceptionOccurred(
                    exceptions.first().className,
                    exceptions.size
                )
            )
            (snackbarResult == SnackbarResult.PrimaryAction) to (snackbarResult != SnackbarResult.NoAction)
        }
    }


    private fun removeIfConsideredHandled(
        exceptions: List<ExceptionData>,
        submitAutomatically: Boolean,
        userMadeChoiceExplicitly: Boolean
    ) {
        val uiState = uiGlobalState.state.value
        if (uiState is UIModalState.UnhandledError || submitAutomatically || userMadeChoiceExplicitly) {
            // Subtracting by set removes exactly these entries and keeps any exceptions added
            // while the snackbar was open.
            exceptionCollector.exceptions.update { list -> list - exceptions.toSet() }
        }
    }
}
