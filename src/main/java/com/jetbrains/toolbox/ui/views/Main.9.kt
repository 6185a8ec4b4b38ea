package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.RestartToUpdateDialog
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalExitTrigger
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.checkForUpdates
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.navigateToSettings
import com.jetbrains.toolbox.ui.navigation.quitApp
import com.jetbrains.toolbox.ui.navigation.updateToolbox
import com.jetbrains.toolbox.ui.views.settings.SettingsTabs
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import kotlinx.coroutines.launch
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.HotkeyEffect
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.LocalWindowDescriptor

// Main menu: account, self-update, settings, about, FAQ and quit items,
// plus the restart-to-update dialog and the update hotkey.
@Composable
fun MainMenu(selfUpdateViewModel: SelfUpdateViewModel) {
  val accountManager = LocalAccountManager.current
  val jba = accountManager.jba
  val navigator = LocalNavigator.current
  val applicationsRefresher = LocalApplicationsRefresher.current
  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val window = LocalWindowDescriptor.current
  val i18n = LocalI18n.current
  val exitTrigger = LocalExitTrigger.current
  val scope = rememberCoroutineScope()
  val selfUpdates = selfUpdateViewModel.state.collectAsState()
  val displayTooltip = remember { mutableStateOf(true) }
  val restartToUpdateDialogVisible = remember { mutableStateOf(false) }
  // Both the update menu item and the update hotkey run this lambda, so a click and a key press
  // behave the same. It is keyed on the view model, so it is rebuilt only if the view model
  // changes.
  val applyUpdate = remember(selfUpdateViewModel) {
    {
      val result = selfUpdateViewModel.update(false)
      // The restart dialog opens only when a non-forced update reports HasBlockers. Any other
      // result closes it again.
      restartToUpdateDialogVisible.value = result == SelfUpdateViewModel.UpdateResult.HasBlockers
    }
  }
  val manager = jba.activeAccount.collectAsState()
  val enterpriseConfigManager = LocalEnterpriseConfigManager.current
  val isEnterpriseAuth = isConnected(enterpriseConfigManager).collectAsState()
  // With enterprise auth connected, neither the account item nor its separator is shown.
  val accountMenuItems = if (isEnterpriseAuth.value) {
    emptyList()
  } else {
    val account = manager.value
    listOf(
        if (account == null) {
          val onClick = remember(statisticsManager, uriHandler, jba, navigator) {
            {
              statisticsManager.logger.log(
                  Fus.Counters.UI.jetBrainsAccount,
                  FusEnums.UIAction.LOGIN,
                  FusEnums.UIGenerator.MOUSE,
              )
              // The login URL from jba is opened in the browser. The settings screen then scrolls
              // to and highlights the account field, so the result of the login is visible there.
              uriHandler.openUri(jba.initiateLogin())
              navigator.navigate(
                  Screen.Settings(
                      scrollTo = FormFields.Account,
                      highlight = true,
                  ),
              )
            }
          }
          MenuItem(
              onClick = onClick,
              accessibleName = i18n.tr("Log in to Toolbox App using your default browser"),
              content = {
                Row {
                  Text(i18n.tr("Log in"))
                  Spacer(Modifier.width(0.25.unit))
                  Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
                }
              },
          )
        } else {
          val onClick = remember(statisticsManager, navigator) {
            {
              // Opening account settings is logged under the same selfSettings counter as Settings
              // and About.
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator(FusEnums.UIGenerator.MOUSE)
              }
              navigator.navigate(
                  Screen.Settings(
                      scrollTo = FormFields.Account,
                  ),
              )
            }
          }
          // If the full name is empty, the email is used for the accessible name.
          val accessibleName = account.fullName.ifEmpty { account.email }
          MenuItem(
              onClick = onClick,
              accessibleName = i18n.tr(
                  "{{fullName}}: you are currently logged in",
                  "fullName" to accessibleName,
              ),
              content = { AccountDropdownItem(account) },
          )
        },
        MenuSeparator(),
    )
  }
  val selfUpdatesState = selfUpdates.value
  val selfUpdatesMenuItems = if (selfUpdatesState.updateAvailable) {
    val updateMenuItemTooltipText = if (selfUpdatesState.updateDownloaded) {
      i18n.tr("Install Toolbox App version {{version}}", "version" to selfUpdatesState.version)
    } else {
      i18n.tr("Download Toolbox App version {{version}}", "version" to selfUpdatesState.version)
    }
    val updateMenuItemAccessibleText = if (selfUpdatesState.updateDownloaded) {
      // This is the same text as the tooltip, but it uses the accessible form of the version for
      // screen readers.
      i18n.tr("Install Toolbox App version {{version}}",
          "version" to selfUpdatesState.version.accessibleVersion())
    } else {
      i18n.tr("Download Toolbox App version {{version}}",
          "version" to selfUpdatesState.version.accessibleVersion())
    }
    val updateMenuItemText: String = if (selfUpdatesState.updateDownloaded) {
      i18n.tr("Restart Toolbox App to complete update")
    } else if (selfUpdatesState.updateRunning && selfUpdatesState.downloadingProgress != null) {
      // A null progress value counts as 0. The fraction is scaled and truncated, for example 0.426
      // becomes "42%".
      val progress = selfUpdatesState.downloadingProgress?.collectAsState()?.value ?: 0f
      val progressInPercents = (progress * 100).toInt()
      i18n.tr(
          "Downloading update for Toolbox App… ({{progressInPercents}}%)",
          "progressInPercents" to progressInPercents.toString(),
      )
    } else if (selfUpdatesState.updateRunning) {
      i18n.tr("Updating…")
    } else {
      i18n.tr("Download update for Toolbox App")
    }
    listOf(MenuItem(
        // Disabled while an update is running
        enabled = !selfUpdatesState.updateRunning,
        onClick = applyUpdate,
        tooltip = updateMenuItemTooltipText,
        accessibleName = updateMenuItemAccessibleText,
        content = {
          Row(Modifier.testTag("updateMenuItem")) {
            alignedByBaseline {
              // This reads the live state when the content composes, not the snapshot taken above.
              updateMenuItemContent(selfUpdates.value)
            }
            Spacer(Modifier.width(1.unit))
            // While an update is running the hotkey hint is hidden, matching the hotkey, which is
            // registered only when no update is running.
            if (selfUpdates.value.updateRunning) {
              Text(
                  text = updateMenuItemText,
                  modifier = Modifier.alignByBaseline(),
              )
            } else {
              MenuItemWithHotkey(
                  text = updateMenuItemText,
                  hotkey = updateToolbox,
                  modifier = Modifier.alignByBaseline(),
              )
            }
          }
        },
    ),
        MenuSeparator(),
    )
  } else {
    emptyList()
  }
  val enterpriseAuth = LocalAccountManager.current.enterprise
  val enterpriseAuthStateManager = enterpriseAuth.activeAccount.collectAsState()
  val enterpriseAuthManager = LocalEnterpriseConfigManager.current
  val configManager = enterpriseAuthManager.config.collectAsState()
  // The notification shows when there is no enterprise account, or it has expired, and the config
  // overrides auth.
  val overriddenAuthNotification = with(enterpriseAuthStateManager.value) {
    (this == null || this.expired) && configManager.value.isOverriddenAuth
  }
  val overriddenAuthNotificationMenuItem = if (overriddenAuthNotification) {
    listOf(
        MenuItem(
            content = {
              HorizontalZebra(
                  spacing = 1.unit,
              ) {
                overriddenAuthTokenMessage(i18n)
              }
            },
            alwaysVisible = true,
            accessibleName = null,
            testTag = "mainMenuOverriddenAuthNotification",
        ),
        MenuSeparator(),
    )
  } else {
    emptyList()
  }
  // Item order is notification, account, self-update, then fixed items. Each optional group
  // carries its own separator, so an empty group leaves no stray separator.
  val menuItems = overriddenAuthNotificationMenuItem +
      accountMenuItems +
      selfUpdatesMenuItems +
      MenuItem(
          onClick = remember(scope, applicationsRefresher) {
            { scope.launch { applicationsRefresher.refreshApplications() } }
          },
          accessibleName = i18n.tr("Check for updates"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Check for updates"),
                hotkey = checkForUpdates,
            )
          },
      ) +
      MenuItem(
          onClick = remember(statisticsManager, navigator) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator(FusEnums.UIGenerator.MOUSE)
              }
              navigator.navigate(Screen.Settings())
            }
          },
          accessibleName = i18n.tr("Settings"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Settings"),
                hotkey = navigateToSettings,
            )
          },
      ) +
      MenuItem(
          text = i18n.tr("About"),
          onClick = remember(statisticsManager, navigator) {
            {
              statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
                generator(FusEnums.UIGenerator.MOUSE)
              }
              navigator.navigate(Screen.Settings(SettingsTabs.About))
            }
          },
      ) +
      MenuItem(
          onClick = remember(statisticsManager, uriHandler) {
            {
              // The FAQ click is logged as a website open with the tool "faq".
              statisticsManager.logger.logVararg(Fus.Counters.UI.toolOpenWebsite) {
                tool("faq")
              }
              uriHandler.openUri("https://help.example/faq")
            }
          },
          accessibleName = i18n.tr("FAQ: open in the browser"),
          content = {
            Row {
              Text(i18n.tr("FAQ"))
              Spacer(Modifier.width(0.25.unit))
              Icon(GenericImageKeys.externalLink, null, modifier = Modifier.size(2.unit))
            }
          },
      ) +
      MenuSeparator() +
      MenuItem(
          onClick = remember(window, exitTrigger) {
            {
              // The window is hidden before the exit is triggered, so it disappears before exit
              // handling runs. The string records why the exit happened.
              with(window) { setVisible(false) }
              exitTrigger.triggerExit("Quit in Main Menu clicked")
            }
          },
          accessibleName = i18n.tr("Quit"),
          content = {
            MenuItemWithHotkey(
                text = i18n.tr("Quit"),
                hotkey = quitApp,
            )
          },
      )
  val mainMenuButtonModifier = Modifier.testTag("mainMenuButton")
  // Dismissing the menu turns off the anchor tooltip, and onTooltip turns it back on. It starts
  // enabled.
  Menu(menuItems, modifier = mainMenuButtonModifier, onDismiss = remember {
    {
      displayTooltip.value = false
    }
  }, onTooltip = remember {
    {
      displayTooltip.value = true
    }
  }, anchor = {
    MainMenuAnchor(selfUpdates.value, overriddenAuthNotification, displayTooltip.value)
  })
  if (restartToUpdateDialogVisible.value) {
    // The blocker counts come from the state snapshot of this composition, so the dialog shows the
    // counts current when it is recomposed.
    val activeConnectionsCount = selfUpdatesState.activeConnectionsCount
    val nonIdleToolsCount = selfUpdatesState.nonIdleToolsCount
    val onRestartClicked = remember(selfUpdateViewModel) {
      { _: EventGenerator ->
        selfUpdateViewModel.update(true)
        restartToUpdateDialogVisible.value = false
      }
    }
    // Dismissing only hides the dialog and does not start the update.
    val onDismiss = remember {
      { _: EventGenerator ->
        Unit.also { restartToUpdateDialogVisible.value = false }
      }
    }
    RestartToUpdateDialog(activeConnectionsCount, nonIdleToolsCount, onRestartClicked, onDismiss)
  }
  // Update hotkey is active while an update is available and not yet running
  if (selfUpdatesState.updateAvailable && !selfUpdatesState.updateRunning) {
    HotkeyEffect(updateToolbox, applyUpdate)
  }
}
