/*
 * Adapts the suspending dialog manager to the future-based plugin dialog API. Each method starts a
 * coroutine in the given scope with `future` and returns its CompletableFuture, which completes
 * when the dialog closes.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.localize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

/**
 * Plugins' dialogs, shown through the app's dialog manager; a dismissed dialog counts as "no".
 */
class DialogServiceImpl(
    private val dialogManager: DialogManager,
    private val scope: CoroutineScope,
    private val i18nManager: I18nManager,
) : DialogService {
    /**
     * The dialog result may be null; comparing it with `true` turns both null and false into
     * false.
     */
    override fun showEnvironmentAdditionDialog(path: String, description: String?, kind: Int?): CompletableFuture<Boolean> =
        scope.future { dialogManager.showSshEnvironmentAdditionDialog(path, description, kind) == true }

    /**
     * A null dialog result completes the future with null; otherwise the key and value pair
     * becomes a ParameterResult.
     */
    override fun showAddNewParameterDialog(environmentName: String): CompletableFuture<ParameterResult?> =
        scope.future { dialogManager.showNewParameterDialog(environmentName)?.let { (key, value) -> ParameterResult(key, value) } }

    override fun showConfirmation(title: LocalizableString, message: LocalizableString, confirmLabel: LocalizableString, dismissLabel: LocalizableString): CompletableFuture<Boolean> =
        scope.future {
            // The locale state is read once, so all four strings are localized with the same state
            // even if it changes while they are being built.
            val i18n = i18nManager.state.value
            dialogManager.showConfirmation(title.localize(i18n), message.localize(i18n), confirmLabel.localize(i18n), dismissLabel.localize(i18n))
        }
}
