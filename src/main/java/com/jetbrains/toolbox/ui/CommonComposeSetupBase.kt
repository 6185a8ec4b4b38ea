/*
 * Wraps composable content in a shared set of composition locals, the Crystal theme and a
 * Scaffold, and starts a rhizome data source when constructed. WithCommonLocalsAndTheme collects
 * settings, i18n and theme state flows and turns them into provided values such as background
 * effects, scaled density, border style and background colors. It adds the caller's locals and the
 * subclass's extraLocals after the common ones. It then runs extraBlock, picks a light or dark
 * image resolver and renders the block inside a Scaffold. One SnackbarHostState is shared between
 * LocalSnackbarHostState and the Scaffold, so snackbars shown through the local appear in this
 * host.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material.Scaffold
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import com.jetbrains.toolbox.ui.snackbars.DismissableSnackbar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLocalization
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.ImageResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageIdResolver
import com.jetbrains.toolbox.platform.ui.images.impl.LocalImageResolver
import com.jetbrains.toolbox.platform.ui.theme.ThemeData
import com.jetbrains.toolbox.rhizome.ui.LocalRhizomeContext
import com.jetbrains.toolbox.rhizome.ui.installRhizomeDataSource
import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.isStationMode
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.ui.components.BackgroundColors
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import fleet.kernel.getTransactor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.CrystalTheme

open class CommonComposeSetupBase(
  private val settingsManager: SettingsManager,
  private val themeManager: ThemeManager,
  private val rhizomeContext: CoroutineContext,
  private val i18nManager: I18nManager,
  private val entityRendererHelper: EntityRendererHelper,
  private val imageIdResolver: ImageIdResolver,
  coroutineScope: CoroutineScope,
) {

  init {
    // Runs for the lifetime of the scope; installRhizomeDataSource never returns
    coroutineScope.launch {
      // The transactor is read from rhizomeContext inside the launched coroutine and handed
      // straight to the data source installer.
      val transactor = rhizomeContext.getTransactor()
      installRhizomeDataSource(transactor)
    }
  }

  /**
   * The default getter builds a new flow holding an empty array, so it adds no locals. Subclasses
   * override it to supply locals, which are spread after the caller's varargs.
   */
  open val extraLocals: StateFlow<Array<ProvidedValue<*>>>
    get() = SingleStateFlow(emptyArray())

  /**
   * Hook that runs inside the locals provider but before the theme and scaffold are applied. It
   * sees the common locals, but not the Crystal theme or the image resolver.
   */
  @Composable
  open fun extraBlock() {
  }

  @Composable
  fun WithCommonLocalsAndTheme(
    vararg extraLocals: ProvidedValue<*>,
    block: @Composable () -> Unit,
  ) {
    // remember keeps one instance across recompositions, and that instance is both provided as a
    // local and given to the scaffold.
    val snackbarHostState = remember { SnackbarHostState() }
    val ownExtraLocals by this.extraLocals.collectAsState()
    // Station mode selects BackgroundColors.newDefaults, and otherwise oldDefaults is used.
    val stationMode by settingsManager.settings.mapState { it.internal.isStationMode }.collectAsState()
    // LocalDensity.current is read here, outside the provider, so the parent's density is
    // multiplied by the ui scale setting. For example, 2.0 with a scale of 1.25 gives 2.5.
    CompositionLocalProvider(
      LocalSettingsManager provides settingsManager,
      LocalThemeManager provides themeManager,
      LocalI18n provides i18nManager.state.collectAsState().value,
      LocalLocalization provides PlatformLocalizationImpl(i18nManager.state),
      LocalMinimumInteractiveComponentEnforcement provides false,
      LocalUseBackgroundEffects provides settingsManager.settings.mapState {
        // The Software graphics API forces background effects off whatever the ui setting says.
        if (it.internal.graphicsApi == GraphicsApi.Software) {
          false
        } else {
          it.ui.backgroundEffects.toBoolean()
        }
      }.collectAsState().value,
      LocalBackgroundColors provides mutableStateOf(
        if (stationMode) BackgroundColors.newDefaults else BackgroundColors.oldDefaults
      ),
      LocalDensity provides Density(
        density = LocalDensity.current.density * settingsManager.settings.mapState { it.ui.scale }.collectAsState().value,
      ),
      LocalAnimatedBorderStyle provides settingsManager.settings.mapState {
        // The internal flag chooses between a symmetrical and a dynamic animated border.
        if (it.internal.useSymmetricalAnimatedBorderStyle) AnimatedBorderStyle.Symmetrical else AnimatedBorderStyle.Dynamic
      }.collectAsState().value,
      LocalSnackbarHostState provides snackbarHostState,
      LocalEntityRendererHelper provides entityRendererHelper,
      LocalRhizomeContext provides rhizomeContext,
      LocalImageIdResolver provides imageIdResolver,
      *extraLocals,
      *ownExtraLocals
    ) {
      // The scaffold is wired to the same host state remembered above.
      val scaffoldState = rememberScaffoldState(snackbarHostState = rememberSaveable { snackbarHostState })
      // isDark drives both the Crystal theme variant and the choice of image resolver.
      val isDark by themeManager.isDarkTheme.collectAsState()
      extraBlock()
      CrystalThemeWithImageResolver(isDark) {
        // Snackbars are drawn as the program's own: "title|body" text, separate action and dismiss buttons.
        Scaffold(scaffoldState = scaffoldState, snackbarHost = { SnackbarHost(it) { data -> DismissableSnackbar(data) } },
          backgroundColor = CrystalPalette.General.windowBackground.current) {
          // The caller's content composes innermost, so it sees every local, the theme and the
          // image resolver.
          block()
        }
      }
    }
  }

  @Composable
  private fun CrystalThemeWithImageResolver(isDark: Boolean, content: @Composable () -> Unit) {
    // The image resolver is provided outside CrystalTheme, so the theme and its content can both
    // read it.
    CompositionLocalProvider(LocalImageResolver provides imageResolver(isDark)) {
      CrystalTheme(isDark) { content() }
    }
  }

  /**
   * Both resolvers are built once per instance, so a theme switch swaps between them without
   * creating new ones.
   */
  private val lightImageResolver = ImageResolver(ThemeData(false))
  private val darkImageResolver  = ImageResolver(ThemeData(true))

  private fun imageResolver(isDark: Boolean): ImageResolver {
    return if (isDark) darkImageResolver else lightImageResolver
  }

}
