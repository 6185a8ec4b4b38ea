package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion.State
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolActiveStatusRowViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolDescriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import kotlinx.coroutines.flow.StateFlow

private inline fun getAdditionalVersionInfo(tool: ToolDescription, i18n: I18n): String? = PyCharmRenaming.getAdditionalVersionInfo(tool, i18n)
/**
 * The when expression must cover every constant, so adding one to either enum breaks compilation
 * until it is mapped here.
 */
private inline fun ToolDescription.Companion.LocalCounterpartStatus.toLocalCounterpartStatus(): InstalledToolViewState.LocalCounterpartStatus = when (this) {
    ToolDescription.Companion.LocalCounterpartStatus.NotNeeded -> InstalledToolViewState.LocalCounterpartStatus.NotNeeded
    ToolDescription.Companion.LocalCounterpartStatus.Missing -> InstalledToolViewState.LocalCounterpartStatus.Missing
    ToolDescription.Companion.LocalCounterpartStatus.Installed -> InstalledToolViewState.LocalCounterpartStatus.Installed
}
/**
 * Text is localized with i18n.value when this is called, so a later language change needs another
 * call. Only the progress view model receives the flow itself.
 */
fun ToolDescription.toContentMode(i18n: StateFlow<I18n>): ToolDescriptionViewState.ContentMode =
    when (val localState = state) {
        is State.Idle, is State.Refreshing, is State.Terminal -> ToolDescriptionViewState.ContentMode.NoContent
        is State.ConfigurationPending -> ToolDescriptionViewState.ContentMode.PendingStatus(
            title = localState.title.localize(i18n.value)
        )
        is State.UpdatePending -> {
            val reason = localState.reason.localize(i18n.value)
            val description = i18n.value.tr(
                "Update is paused: {{reason}}",
                "reason" to reason
            )
            ToolDescriptionViewState.ContentMode.PendingUpdateTooltip(
                tooltip = description,
                accessibilityDescription = changeOptions.update?.let {
                    InstalledToolViewState.UpdateItem.from(it, changeOptions.status, changeOptions.failedUpdate)
                }?.distributionId?.versionName?.let { version ->
                    i18n.value.tr(
                        "Update to {{version}} is paused: {{reason}}",
                        "version" to accessibleVersion(version),
                        "reason" to reason
                    )
                } ?: description,
            )
        }
        is State.Updating -> {
            val model = ToolActiveStatusRowViewState(
                status = SingleStateFlow(localState.title.localize(i18n.value)),
                isCancelable = localState.isCancelable,
                progressViewModel = localState.progressState?.let { ActionProgressViewModelImpl(it, i18n) },
            )
            // A configurator being applied gets the delayed form of the same status row.
            if (localState.isApplyingConfigurator) {
                ToolDescriptionViewState.ContentMode.DelayedActiveStatus(model)
            } else {
                ToolDescriptionViewState.ContentMode.ActiveStatus(model)
            }
        }
        is State.Uninstalling -> ToolDescriptionViewState.ContentMode.ActiveStatus(
            status = ToolActiveStatusRowViewState(
                status = SingleStateFlow(localState.title.localize(i18n.value)),
                isCancelable = localState.isCancelable,
                progressViewModel = null,
            )
        )
    }

fun ToolDescription.release(): Release {
    val update = changeOptions.update?.let {
        InstalledToolViewState.UpdateItem.from(it, changeOptions.status, changeOptions.failedUpdate)
    }
        .takeIf {
            it != null
                    && it.whatsNew != null
                    && versionName != it.distributionId.versionName
                    && buildNumber != it.distributionId.buildNumber
        }
    return Release(
        versionName = versionName,
        buildNumber = buildNumber,
        releaseDate = releaseDate,
        version = update?.let {
            // The nested release always has version = null, so releases are at most one level
            // deep.
            Release(
                versionName = it.distributionId.versionName,
                buildNumber = it.distributionId.buildNumber,
                releaseDate = it.releaseDate,
                version = null,
            )
        },
    )
}

val AppSalesCode: SalesCode = SalesCode("ALL")
val DulSalesCode: SalesCode = SalesCode("DUL")
