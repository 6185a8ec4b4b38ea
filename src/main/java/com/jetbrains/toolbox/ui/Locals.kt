/*
 * Declares Compose composition locals that let UI code reach application services supplied by a
 * provider higher in the composition tree. Most defaults call error(), so reading one with no
 * provider above it throws IllegalStateException with a message naming the missing service; the
 * provider must wrap any composable that reads them. Three locals have non-throwing defaults
 * instead: the main window manager and remote environment id default to null, and gateway
 * integration defaults to false. Because these are built with compositionLocalOf, composables that
 * read a local recompose when the provided value changes.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl

/**
 * The default lambda runs only when current is read with no provider in scope, so a missing
 * provider fails at the first read, not at startup.
 */
val LocalApplicationsRefresher: ProvidableCompositionLocal<ApplicationsRefresher> = compositionLocalOf<ApplicationsRefresher> {
  error("ApplicationsRefresher not set")
}
val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf<AccountManager> {
  error("AccountManager not set")
}
val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf<OSIntegrationManager> {
  error("No OS integration provided")
}

val LocalStorageManager: ProvidableCompositionLocal<StorageManager> = compositionLocalOf<StorageManager> {
  error("No Storage provided")
}

val LocalWindowManager: ProvidableCompositionLocal<WindowManager> = compositionLocalOf<WindowManager> {
  error("No WindowManager provided")
}

/**
 * This local is typed with the concrete DialogManagerImpl, so a provider must supply that class or
 * a subclass of it.
 */
val LocalDialogManager: ProvidableCompositionLocal<DialogManagerImpl> = compositionLocalOf<DialogManagerImpl> {
  error("No DialogManager provided")
}

val LocalNotificationManager: ProvidableCompositionLocal<NotificationManager> = compositionLocalOf<NotificationManager> {
  error("No Notification Manager provided")
}

val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf<StatisticsManager> {
  error("No Statistics Manager provided")
}

val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> = compositionLocalOf<EnterpriseConfigManager> {
  error("No Enterprise Config Manager provided")
}

val LocalEnterpriseToolboxSettingsProvider: ProvidableCompositionLocal<EnterpriseToolboxSettingsProvider> = compositionLocalOf<EnterpriseToolboxSettingsProvider> {
  error("No Enterprise Toolbox Setting Provider provided")
}

val LocalServiceManager: ProvidableCompositionLocal<ServiceManager> = compositionLocalOf<ServiceManager> {
  error("No Service Manager provided")
}

/**
 * Marked internal, so only code in the same module can provide or read it.
 */
internal val LocalShellLaunchersDirectoryManager: ProvidableCompositionLocal<ShellLaunchersDirectoryManager> = compositionLocalOf<ShellLaunchersDirectoryManager> {
  error("No Shell Launchers Directory Manager provided")
}

val LocalShellLauncherNameValidator: ProvidableCompositionLocal<ShellLauncherNameValidator> = compositionLocalOf<ShellLauncherNameValidator> {
  error("No Shell Launcher Name Validator provided")
}

val LocalExitTrigger: ProvidableCompositionLocal<ExitTrigger> = compositionLocalOf<ExitTrigger> { 
  error("No Exit Trigger provided")
}

/**
 * Reading this local with no provider gives null rather than throwing, so callers must handle a
 * missing main window manager.
 */
val LocalMainWindowManager: ProvidableCompositionLocal<MainWindowManager?> = compositionLocalOf<MainWindowManager?> { null }

/**
 * The Boolean type is inferred from the false default, which applies wherever no provider sets it.
 */
val LocalGatewayIntegration: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Defaults to null when no provider sets a remote environment id.
 */
val LocalRemoteEnvironmentId: ProvidableCompositionLocal<DevEnvironmentId?> = compositionLocalOf<DevEnvironmentId?> { null }
