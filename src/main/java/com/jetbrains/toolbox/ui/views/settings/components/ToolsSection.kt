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
  // Keyed on the size so the formatted string is rebuilt only when that size changes, not on every
  // recomposition.
  val humanizedLeftoverDiskUsage = remember(state.diskUsage.leftoversSize) { state.diskUsage.leftoversSize.toString(1) }
  val humanizedDownloadCache = remember(state.diskUsage.downloadCacheSize) { state.diskUsage.downloadCacheSize.toString(1) }
  val humanizedBackupDiskUsage = remember(state.diskUsage.backupsSize) { state.diskUsage.backupsSize.toString(1) }

  CollapsibleSection(
    header = {
      Text(i18n.tr("Tools"))
    },
    accessibilityDescription = i18n.tr("Tools"),
    onHeaderClick = onHeaderClick,
    isExpanded = expanded
  ) {
    // A null setting means it does not apply, so its row is not shown at all.
    state.updateAllAutomatically?.let { instantUpdates ->
      BooleanPreference(
        checked = instantUpdates.value,
        enabled = !instantUpdates.isLocked,
        onCheckedChange = remember(model) { model::updateAllAutomaticallyChanged },
        label = { updateAllAutomaticallyLabel(i18n, instantUpdates) },
      )
    }

    state.installLocation?.let { installLocation ->
      val defaultPath = installLocation.value
      val presetPath = installLocation.defaultValue

      PathInput(
        value = defaultPath,
        pathEdited = remember(model) { model::installLocationChanged },
        captionDescription = i18n.tr("Change…").takeIf { state.filePickerAvailable },
        label = i18n.tr("Tools installation location"),
        defaultValue = presetPath,
        pickPath = remember(model) { model::installLocationPicked },
      )
    }

    state.instantRollback?.let { instantRollback ->
      BooleanPreference(
        checked = instantRollback,
        onCheckedChange = remember(model) { model::instantRollbackChanged },
        label = { instantRollbackLabel(i18n) },
        details = if (state.diskUsage.backupsSize.isZero) {
          null
        } else {
          { instantRollbackDetails(i18n, model, state, humanizedBackupDiskUsage) }
        },
      )
    }

    state.createStartMenuShortcuts?.let { createStartMenuShortcuts ->
      BooleanPreference(
        checked = createStartMenuShortcuts,
        onCheckedChange = remember(model) { model::createStartMenuShortcutsChanged },
        label = i18n.tr("Create Start Menu shortcuts")
      )
    }

    state.createFileAssociations?.let { createFileAssociations ->
      BooleanPreference(
        checked = createFileAssociations,
        onCheckedChange = remember(model) { model::createFileAssociationsChanged },
        label = { createFileAssociationsLabel(i18n) }
      )
    }

    // Shell scripts need both the toggle and a launchers location; if either is null, the whole
    // block is hidden.
    if (state.generateShellScripts != null && state.shellLaunchersLocation != null) {
      Column(
        modifier = Modifier.highlightable(FormFields.ShellScripts),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // Both values are non-null here because of the enclosing check; the `!!` only restates
        // that guarantee.
        val shellLaunchers = state.generateShellScripts!!

        BooleanPreference(
          checked = shellLaunchers,
          label = i18n.tr("Generate shell scripts"),
          onCheckedChange = remember(model) { model::generateShellScriptsChanged }
        )

        FadeInOut(
          observed = shellLaunchers,
          enter = defaultVerticalExpandTransition,
          exit = defaultVerticalShrinkTransition,
          onVisibilityChange = remember(this@CollapsibleSection) {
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

    // The direction is read once, outside the animation wrappers, and then provided again inside
    // each one. Each details block then sees the same direction as the section and also receives
    // it as an argument.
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

    // The download cache row is hidden while the cache is empty.
    FadeInOut(state.diskUsage.isDownloadCacheEmpty.not()) {
      CompositionLocalProvider(LocalLayoutDirection provides ltr) {
        downloadCacheDetails(ltr, state, i18n, model, humanizedDownloadCache)
      }
    }
  }
}
