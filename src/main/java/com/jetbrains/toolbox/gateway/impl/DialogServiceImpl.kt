package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.DialogService
import com.jetbrains.toolbox.gateway.ParameterResult
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import java.util.concurrent.CompletableFuture

/**
 * Plugins' dialogs, shown through the app's dialog manager; a dismissed dialog counts as "no".
 */
class DialogServiceImpl(
    private val dialogManager: DialogManager,
    private val scope: CoroutineScope,
) : DialogService {
    override fun showEnvironmentAdditionDialog(path: String, description: String?, kind: Int?): CompletableFuture<Boolean> =
        scope.future { dialogManager.showSshEnvironmentAdditionDialog(path, description, kind) == true }

    override fun showAddNewParameterDialog(environmentName: String): CompletableFuture<ParameterResult?> =
        scope.future { dialogManager.showNewParameterDialog(environmentName)?.let { (key, value) -> ParameterResult(key, value) } }

    override fun showConfirmation(title: String, message: String, confirmLabel: String, dismissLabel: String): CompletableFuture<Boolean> =
        scope.future { dialogManager.showConfirmation(title, message, confirmLabel, dismissLabel) }
}
