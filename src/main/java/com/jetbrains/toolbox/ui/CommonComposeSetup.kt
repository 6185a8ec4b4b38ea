/*
 * Extends the shared Compose setup base with this application's services. Core dependencies go to
 * the base, and the remaining managers are exposed through extraLocals, a state of
 * composition-local bindings derived from the dark-theme flag and the settings. extraBlock adds an
 * optional frame-freeze detector, switched by an internal setting, that reports long gaps between
 * frames. It then always composes WindowContainerSizeFixer.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.name.ShellLauncherNameValidator
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.WindowContainerSizeFixer
import org.jetbrains.crystal.LocalExternalResourceLoader
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Only settingsManager and statisticsManager are kept as properties; the other constructor
 * arguments live on only through the extraLocals lambda that captures them.
 */
class CommonComposeSetup internal constructor(
  themeManager: ThemeManager,
  applicationsRefresher: ApplicationsRefresher,
  accountManager: AccountManager,
  osIntegrationManager: OSIntegrationManager,
  urlHandler: UrlHandler,
  windowManager: WindowManager,
  dialogManager: DialogManagerImpl,
  notificationManager: NotificationManagerImpl,
  private val settingsManager: SettingsManager,
  storageManager: StorageManager,
  downloadManager: DownloadManager,
  internal val statisticsManager: StatisticsManager,
  enterpriseConfigManager: EnterpriseConfigManager,
  enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  serviceManager: ServiceManager,
  shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
  shellLauncherNameValidator: ShellLauncherNameValidator,
  i18nManager: I18nManager,
  exitTrigger: ExitTrigger,
  entityRendererHelper: EntityRendererHelper,
  rhizomeContext: CoroutineContext,
  imageIdResolver: ImageIdResolver,
  coroutineScope: CoroutineScope
) : CommonComposeSetupBase(
  settingsManager = settingsManager,
  themeManager = themeManager,
  rhizomeContext = rhizomeContext,
  i18nManager = i18nManager,
  entityRendererHelper = entityRendererHelper,
  imageIdResolver = imageIdResolver,
  coroutineScope = coroutineScope,
) {

  /**
   * Most entries bind the same captured objects on each recomputation, and only
   * LocalGatewayIntegration reads the settings value. LocalUriHandler and
   * LocalExternalResourceLoader get new wrapper instances each time the lambda runs. Minimum
   * touch-target enforcement is turned off by providing false.
   */
  override val extraLocals: StateFlow<Array<ProvidedValue<*>>> =
    combineStates(themeManager.isDarkTheme, settingsManager.settings) { isDark, settings ->
      arrayOf(
        LocalApplicationsRefresher provides applicationsRefresher,
        LocalAccountManager provides accountManager,
        LocalOsIntegration provides osIntegrationManager,
        LocalUriHandler provides ComposeUrlHandler(urlHandler),
        LocalStorageManager provides storageManager,
        LocalWindowManager provides windowManager,
        LocalDialogManager provides dialogManager,
        LocalNotificationManager provides notificationManager,
        LocalExternalResourceLoader provides ResourceLoader(downloadManager),
        LocalStatisticsManager provides statisticsManager,
        LocalEnterpriseConfigManager provides enterpriseConfigManager,
        LocalEnterpriseToolboxSettingsProvider provides enterpriseToolboxSettingsProvider,
        LocalMinimumInteractiveComponentEnforcement provides false,
        LocalServiceManager provides serviceManager,
        LocalShellLaunchersDirectoryManager provides shellLaunchersDirectoryManager,
        LocalShellLauncherNameValidator provides shellLauncherNameValidator,
        LocalGatewayIntegration provides settings.internal.gateway,
        LocalExitTrigger provides exitTrigger,
      )
    }

  @Composable
  override fun extraBlock() {
    // Collected as state so that toggling the flag recomposes this block, which starts the
    // detector or removes it and cancels its effect.
    val isFrameFreezeDetectEnabled by settingsManager.settings
      .mapState { it.internal.frameFreezeDetectEnabled }
      .collectAsState()

    if (isFrameFreezeDetectEnabled) {
      // Read during composition because a CompositionLocal is only available there; the effect
      // below captures it.
      val navigator = LocalNavigator.current

      // Reports frames that took longer than 100 ms to the log and to statistics
      LaunchedEffect(Unit) {
        // The first frame only sets the baseline, so the wait for the initial frame is never
        // reported.
        var lastFrameTimeNanos = withFrameNanos { it }

        while (true) {
          // Each pass suspends until the next frame, and the loop ends only when the effect is
          // cancelled.
          withFrameNanos { now ->
            val delay = ((now - lastFrameTimeNanos) / 1_000_000).toInt()
            // Nanoseconds are divided into whole milliseconds with truncation, and only values
            // strictly above 100 count. A gap of 250_000_000 ns gives 250 and is reported, while
            // 100_999_999 ns gives 100 and is not.
            if (delay > 100) {
              // Names the screen current when the late frame arrives, using its simple class name.
              // That name can be null, in which case toString passes "null" to statistics.
              val current = navigator.current.value::class.simpleName
              Logger.warn("Screen $current frozen for $delay ms")
              statisticsManager.logger.log(
                Fus.Counters.UI.freeze,
                delay,
                current.toString()
              )
            }

            // The baseline advances on every frame, reported or not, so each delay measures the
            // gap between two consecutive frames only.
            lastFrameTimeNanos = now
          }
        }
      }

    }

    // Outside the flag check, so it is composed whether or not freeze detection is on.
    WindowContainerSizeFixer()
  }
}
