/*
 * Defines the What's New screens: a header gift icon that opens the current build's release notes,
 * a screen for an available self-update with a download or update button, and a plain screen for
 * the current build's notes. The icon and the latest-app screen collect SelfUpdateViewModel state
 * as Compose state, so they recompose whenever update status changes. Clicking the icon navigates
 * to the current-app screen and, outside snapshot builds, stores the current build number, which
 * shouldShowWhatsNew compares against to hide the icon. The update button calls the view model
 * and, if it reports blockers, opens a restart dialog whose confirm calls update(true).
 */
package com.jetbrains.toolbox.ui.views

import org.jetbrains.crystal.EventGenerator
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.layout.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

@Composable
fun WhatsNewIcon(selfUpdateViewModel: SelfUpdateViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val selfUpdates by selfUpdateViewModel.state.collectAsState()
    val storageManager = LocalStorageManager.current
    // Storage is read as state, so the build number written on click hides the icon at the next
    // recomposition.
    val storage by storageManager.storage.collectAsState()
    val lastShownWhatsNewBuildNumber = storage.lastShownWhatsNewBuildNumber
    val whatsNewInCurrentBuild = selfUpdateViewModel.whatsNewInCurrentBuild
    if (shouldShowWhatsNew(selfUpdates, whatsNewInCurrentBuild, lastShownWhatsNewBuildNumber)) {
        val tooltip = i18n.tr("What's new in version {{version}}", "version" to selfUpdates.currentVersion)
        TooltipArea(
            text = tooltip
        ) {
            IconButton(
                key = GenericImageKeys.gift,
                enabled = true,
                contentDescription = tooltip,
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.OPEN
                        generator = FusEnums.UIGenerator.MOUSE
                        // The event carries the running build number, while the update button's
                        // event carries the available update's version.
                        withSelf(selfUpdates.currentBuildNumber.toString())
                        source = FusEnums.UISource.HEADER
                    }
                    navigator.navigate(
                        Screen.WhatsNewInCurrentApp(
                            selfUpdates.currentNameAndVersion,
                            whatsNewInCurrentBuild
                        )
                    )
                    if (!Build.isSNAPSHOT) {
                        storageManager.storage.update {
                            it.copy(lastShownWhatsNewBuildNumber = Build.buildNumber)
                        }
                    }
                }
            )
        }
    }
}

@Composable
fun WhatsNewInLatestApp(selfUpdateViewModel: SelfUpdateViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val updateInfo by selfUpdateViewModel.state.collectAsState()
    // This runs during composition, so it navigates back on every recomposition where no update is
    // available, and the View below is still composed in that pass.
    if (!updateInfo.updateAvailable) {
        LocalNavigator.current.back()
    }
    // Remembered so visibility survives recomposition; it is opened only by a HasBlockers result
    // and closed by either dialog callback.
    var restartToUpdateDialogVisible by remember { mutableStateOf(false) }
    View(
        title = ViewTitle(trl("What's New in {{appName}}", "appName" to updateInfo.nameAndVersion)),
        island = {
            Island(padding = PaddingValues()) {
                // The island stays empty when the update state carries no release notes.
                updateInfo.whatsNew?.let { WhatsNewContent(it) }
            }
        },
        content = {
            val i18n = LocalI18n.current
            if (updateInfo.updateRunning) {
                // While an update runs, the progress row takes the button's place, so the button
                // is not shown until updateRunning turns false.
                Row(Modifier.heightIn(min = 3.unit), verticalAlignment = Alignment.CenterVertically) {
                    Loader {
                        UpdateProgress(i18n, updateInfo)
                    }
                }
            } else {
                // The label tracks download state: "Download" before the update is downloaded,
                // "Update" after.
                val buttonText = if (updateInfo.updateDownloaded) i18n.tr("Update") else i18n.tr("Download")
                Button(
                    text = buttonText,
                    enabled = true,
                    primary = true,
                    onClick = {
                        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                            action = FusEnums.UIAction.UPDATE
                            generator = FusEnums.UIGenerator.MOUSE
                            withSelf(updateInfo.version)
                            source = FusEnums.UISource.TOOLBOX_SETTINGS
                        }
                        val updateResult = selfUpdateViewModel.update(false)
                        restartToUpdateDialogVisible = when (updateResult) {
                            // Only HasBlockers opens the restart dialog; any other result leaves
                            // or sets it hidden.
                            SelfUpdateViewModel.UpdateResult.HasBlockers -> true
                            else -> false
                        }
                    }
                )
            }
        },
        hasUpdate = updateInfo.updateAvailable || updateInfo.updateRunning
    )

    if (restartToUpdateDialogVisible) {
        RestartToUpdateDialog(
            activeConnectionsCount = updateInfo.activeConnectionsCount,
            nonIdleToolsCount = updateInfo.nonIdleToolsCount,
            onRestart = remember<(EventGenerator) -> Unit>(selfUpdateViewModel) {
                { _ ->
                    restartToUpdateDialogVisible = false
                    selfUpdateViewModel.update(true)
                }
            },
            onCancel = remember<(EventGenerator) -> Unit> { { restartToUpdateDialogVisible = false } }
        )
    }
}

@Composable
fun WhatsNewInCurrentApp(nameAndVersion: String, whatsNew: WhatsNew) {
    View(
        title = ViewTitle(trl("What's New in {{appName}}", "appName" to nameAndVersion)),
        island = {
            Island(padding = PaddingValues()) {
                // Unlike the latest-app screen, the notes here are non-null and there is no action
                // button.
                WhatsNewContent(whatsNew)
            }
        }
    )
}

/**
 * The icon is shown once per build, and only while no self-update is available.
 */
private fun shouldShowWhatsNew(
    selfUpdates: SelfUpdateViewState,
    whatsNewInCurrentBuild: WhatsNew?,
    lastShownWhatsNewBuildNumber: BuildNumber?
): Boolean {
    // Example: if the stored number equals the current build, the comparison is true, the negation
    // false, and the icon is hidden; with nothing stored, the elvis yields false, so the icon
    // shows when notes exist and no update is available.
    return whatsNewInCurrentBuild != null &&
            !(lastShownWhatsNewBuildNumber?.let { it >= Build.buildNumber } ?: false) &&
            !selfUpdates.updateAvailable
}
