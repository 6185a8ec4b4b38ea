/*
 * Declares the Koin module for the frontend process. It includes the frontend API, rhizome and
 * common UI modules, then registers singletons for exception collection, URL handling, exit
 * triggering, image loading and translations. The exception collector and URL handler only write
 * to the log.
 */
package com.jetbrains.toolbox.entry.frontend

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.ea.ExceptionData
import com.jetbrains.toolbox.frontend.api.frontendApiModule
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.rhizome.rhizomeModule
import com.jetbrains.toolbox.tools.ImageManagerImpl
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.common.uiCommonModuleWithImpls
import java.net.URI
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.dsl.binds
import org.koin.dsl.module
import org.tinylog.kotlin.Logger

val frontendModule = module {
  includes(frontendApiModule, rhizomeModule, uiCommonModuleWithImpls)
  // Koin creates each single lazily on its first lookup and reuses it afterwards.
  single<ExceptionCollector> {
    object : ExceptionCollector {
      override val exceptions = MutableStateFlow<List<ExceptionData>>(listOf())

      override fun log(t: Throwable) {
        Logger.error(t)
      }
    }
  }

  single<UrlHandler> {
    object : UrlHandler {
      override fun openUrl(url: String) {
        Logger.warn("Want to open $url")
      }
      override fun openUri(uri: URI) {
        Logger.warn("Want to open $uri")
      }
    }
  }


  single<ExitTrigger> {
    ExitTriggerImpl(get())
  }

  // The window's images (ImageIdResolverImpl) come from the same image cache as the backend's.
  single<ImageManager> {
    val paths = get<WellKnownPaths>()
    // The icons index sits in the toolbox cache directory, and the untyped get() calls are
    // resolved by Koin from the constructor's parameter types.
    ImageManagerImpl(get(), paths.toolboxDataLocation, paths.toolboxCacheLocation.resolve("icons.txt"), get(), get())
  }

  single<I18nManagerImpl> {
    I18nManagerImpl(get(), get())
  }.binds(arrayOf(I18n::class, I18nManager::class))
}
