/*
 * Labels and detail rows for the tools settings. The label composables show translated text, and
 * the auto-update label adds a locked note when its value is locked. instantRollbackDetails
 * remembers a dialog flag and shares it with ToolsSectionRemoveVersionsContent; the confirmation
 * dialog is composed only while that flag is true. The disk-usage rows all go through
 * DiskUsageRow, which lines a text and a trailing link up with the form fields for the given
 * layout direction.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun updateAllAutomaticallyLabel(i18n: I18n, value: LockableValue<Boolean>) {
    Column {
        Text(i18n.tr("Update all tools automatically"))
        // When the value is locked, the note is placed under the label.
        if (value.isLocked) LockedSettingText()
    }
}

@Composable
internal fun instantRollbackLabel(i18n: I18n) = Text(i18n.tr("Keep previous versions for instant rollback"))

@Composable
internal fun createFileAssociationsLabel(i18n: I18n) = Text(i18n.tr("Associate supported file types with the tools"))

/** The space previous versions take, with the link that removes them after a confirmation. */
@Composable
internal fun ColumnScope.instantRollbackDetails(
    i18n: I18n,
    model: SettingsViewModel.Tools,
    state: SettingsViewState.Tools,
    humanizedBackupDiskUsage: String,
) {
    // The flag is remembered for this composition and starts false, so the dialog starts closed.
    val dialogState = remember { mutableStateOf(false) }
    // While previous versions are being removed, the size text and link fade out.
    FadeInOut(!state.diskUsage.removingPreviousVersions) {
        // invoke(this) passes the ColumnScope receiver on to the content.
        ToolsSectionRemoveVersionsContent(i18n, humanizedBackupDiskUsage, dialogState).invoke(this)
    }
    if (dialogState.value) {
        // Confirming closes the dialog first and then calls cleanBackups. Cancel and dismiss only
        // close it. danger = true marks the confirm action as destructive.
        Dialog(
            i18n.tr("Remove"), { dialogState.value = false; model.cleanBackups() }, danger = true,
            dismissButton = i18n.tr("Cancel"), onDismissAction = { dialogState.value = false },
        ) {
            // The caller's human-readable size fills the {{size}} placeholder.
            Text(i18n.tr("Remove the previous versions of all tools? They take {{size}}.", "size" to humanizedBackupDiskUsage))
        }
    }
}

/** Where the shell scripts go; the model checks and takes a new location. */
@Composable
internal fun shellLaunchersDetails(
    shellLaunchersLocation: SettingsViewState.Location,
    model: SettingsViewModel.Tools,
    i18n: I18n,
    state: SettingsViewState.Tools,
) {
    // When no file picker is available, takeIf gives a null picker label. New paths are checked by
    // validateShellScriptsLocation before onShellLaunchersLocationChange, and the default location
    // is shown as the placeholder.
    PathInput(
        path = shellLaunchersLocation.value,
        onValueChange = model::onShellLaunchersLocationChange,
        filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
        label = i18n.tr("Shell scripts location"),
        placeholder = shellLaunchersLocation.defaultValue,
        validate = model::validateShellScriptsLocation,
    )
}

@Composable
private fun DiskUsageRow(ltr: LayoutDirection, text: String, content: @Composable () -> Unit) {
    // Start and end padding are resolved from DefaultFieldPaddings for the given direction, so
    // these rows line up with the fields in both left-to-right and right-to-left layouts.
    Row(
        Modifier.padding(
            PaddingValues(start = DefaultFieldPaddings.calculateStartPadding(ltr), end = DefaultFieldPaddings.calculateEndPadding(ltr), bottom = 1.unit)
        ),
        horizontalArrangement = Arrangement.spacedBy(0.75.unit),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes what the link leaves (it took the whole row: 'Review…' broke into letters).
        SecondaryText(text, Modifier.weight(1f, fill = false))
        // The trailing action, a link in every caller here, sits after the text and is centered
        // vertically.
        content()
    }
}

/**
 * The size comes already formatted from the caller.
 */
@Composable
internal fun leftoversDetails(ltr: LayoutDirection, i18n: I18n, model: SettingsViewModel.Tools, size: String) =
    DiskUsageRow(ltr, i18n.tr("Leftover directories of uninstalled tools take {{size}}", "size" to size)) {
        Link(i18n.tr("Review…"), onClick = model::navigateToLeftoverIDEDirectories)
    }

@Composable
internal fun frontendToolsDetails(ltr: LayoutDirection, i18n: I18n, model: SettingsViewModel.Tools) =
    DiskUsageRow(ltr, i18n.tr("Frontends of remote tools are cached")) {
        Link(i18n.tr("Review…"), onClick = model::navigateToFrontendToolsCleanup)
    }

@Composable
internal fun downloadCacheDetails(ltr: LayoutDirection, state: SettingsViewState.Tools, i18n: I18n, model: SettingsViewModel.Tools, size: String) =
    DiskUsageRow(ltr, i18n.tr("Download cache takes {{size}}", "size" to size)) {
        // The Clear link is disabled while the cache is being cleaned, so a second clean cannot be
        // started meanwhile.
        Link(i18n.tr("Clear"), enabled = !state.diskUsage.cleaningDownloadCache, onClick = model::cleanDownloadCache)
    }
