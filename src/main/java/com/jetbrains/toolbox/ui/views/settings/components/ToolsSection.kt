/*
 * Builds the Tools settings block as a collapsible section: rows are read from a state snapshot,
 * and each edit goes back through a model handler. Each optional setting appears only when its
 * state value is non-null, so the state decides which rows are shown. Shell-script options form
 * one highlightable group, and its details fade in only while script generation is on. Leftovers,
 * frontend tools and download cache each get a panel that fades in on its own flag, and sizes are
 * formatted once per change and passed down to the panels that show them.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.material.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.highlightable

@Composable
fun ToolsSection(
  state: SettingsViewState.Tools,
  model: SettingsViewModel.Tools,
  onHeaderClick: (() -> Unit)? = {},
  expanded: Boolean,
) {
  val i18n = LocalI18n.current
  // Each size text is keyed on its size value, so recompositions with an unchanged size reuse the
  // formatted string instead of formatting again.
  val humanizedLeftoverDiskUsage = remember(state.diskUsage.leftoversSize) { state.diskUsage.leftoversSize.toString(1) }
  val humanizedDownloadCache = remember(state.diskUsage.downloadCacheSize) { state.diskUsage.downloadCacheSize.toString(1) }
  val humanizedBackupDiskUsage = remember(state.diskUsage.backupsSize) { state.diskUsage.backupsSize.toString(1) }

  CollapsibleSection(
    titleContent = {
      Text(i18n.tr("Tools"))
    },
    accessibleContent = i18n.tr("Tools"),
    onHeaderClick = onHeaderClick ?: {},
    expanded = expanded
  ) {
    // A locked value is still shown but the row is disabled, so it cannot be changed here.
    state.updateAllAutomatically?.let { instantUpdates ->
      BooleanPreference(
        value = instantUpdates.value,
        enabled = !instantUpdates.isLocked,
        onChange = remember(model) { model::onUpdateAllAutomaticallyChange },
        label = { updateAllAutomaticallyLabel(i18n, instantUpdates) },
      )
    }

    state.installLocation?.let { installLocation ->
      val defaultPath = installLocation.value
      // The current value is what the input edits; the default value only fills the placeholder
      // shown when the path is empty.
      val presetPath = installLocation.defaultValue

      PathInput(
        path = defaultPath,
        onValueChange = remember(model) { model::onInstallLocationChange },
        filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
        label = i18n.tr("Tools installation location"),
        placeholder = presetPath,
        validate = remember(model) { model::validateInstallLocation },
      )
    }

    state.instantRollback?.let { instantRollback ->
      BooleanPreference(
        value = instantRollback,
        onChange = remember(model) { model::onInstantRollbackChange },
        label = { instantRollbackLabel(i18n) },
        description = if (state.diskUsage.backupsSize.isZero()) {
          null
        } else {
          { instantRollbackDetails(i18n, model, state, humanizedBackupDiskUsage) }
        },
      )
    }

    state.createStartMenuShortcuts?.let { createStartMenuShortcuts ->
      BooleanPreference(
        value = createStartMenuShortcuts,
        onChange = remember(model) { model::onCreateStartMenuShortcutsChange },
        label = { Text(i18n.tr("Create Start Menu shortcuts")) }
      )
    }

    state.createFileAssociations?.let { createFileAssociations ->
      BooleanPreference(
        value = createFileAssociations,
        onChange = remember(model) { model::onCreateFileAssociationChange },
        label = { createFileAssociationsLabel(i18n) }
      )
    }

    // The non-null assertions on both fields below rely on this check.
    if (state.generateShellScripts != null && state.shellLaunchersLocation != null) {
      Column(
        modifier = Modifier.highlightable(FormFields.ShellScripts),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        val shellLaunchers = state.generateShellScripts!!

        BooleanPreference(
          value = shellLaunchers,
          label = { Text(i18n.tr("Generate shell scripts")) },
          onChange = remember(model) { model::onGenerateShellScriptsChange }
        )

        FadeInOut(
          visible = shellLaunchers,
          enter = defaultVerticalExpandTransition,
          exit = defaultVerticalShrinkTransition,
          onAnimationEnd = remember(this@CollapsibleSection) {
            { currentVisibility: Boolean ->
              // Scroll the revealed launcher settings into view
              if (currentVisibility) {
                bringContentIntoView()
              }
            }
          }
        ) {
          shellLaunchersDetails(
            shellLaunchersLocation = state.shellLaunchersLocation!!,
            model = model,
            i18n = i18n,
            state = state,
          )
        }
      }
    }

    // The layout direction read at the section level is provided again inside each fading panel,
    // so the panels use it explicitly.
    val ltr = LocalLayoutDirection.current
    FadeInOut(state.diskUsage.hasLeftovers) {
      CompositionLocalProvider(LocalLayoutDirection provides ltr) {
        leftoversDetails(ltr, i18n, model, humanizedLeftoverDiskUsage)
      }
    }

    FadeInOut(state.hasFrontendTools) {
      CompositionLocalProvider(LocalLayoutDirection provides ltr) {
        frontendToolsDetails(ltr, i18n, model)
      }
    }

    // The cache panel appears only while the download cache holds something.
    FadeInOut(state.diskUsage.isDownloadCacheEmpty.not()) {
      CompositionLocalProvider(LocalLayoutDirection provides ltr) {
        downloadCacheDetails(ltr, state, i18n, model, humanizedDownloadCache)
      }
    }
  }
}
