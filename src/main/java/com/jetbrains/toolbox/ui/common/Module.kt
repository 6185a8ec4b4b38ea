/*
 * Declares two Koin modules that wire the shared UI layer. The base module registers Rhizome
 * entity types, a content renderer, image id resolution, snackbars, window management and two
 * workers. The second module includes the base and adds the Compose setup and the windows service
 * built on it. Each get() resolves lazily by type, so ImageManager, I18n, SettingsManager,
 * ThemeManager, I18nManager, a CoroutineScope, a CoroutineContext named "rhizome", ExitTrigger and
 * ExceptionCollector must be resolvable from the same container. Only CommonRhizomeWorker is
 * forced to build at startup.
 */
package com.jetbrains.toolbox.ui.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ea.ExceptionCollector
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.ui.images.impl.ImageIdResolver
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.ui.CommonComposeSetupBase
import com.jetbrains.toolbox.ui.ImageIdCache
import com.jetbrains.toolbox.ui.ImageIdResolverImpl
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import com.jetbrains.toolbox.ui.frontend.FrontendWindowWorker
import com.jetbrains.toolbox.ui.rhizome.EntityRenderer
import com.jetbrains.toolbox.ui.rhizome.EntityRendererHelper
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkRhizomeContentEntity
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import com.jetbrains.toolbox.ui.views.KitchenSinkRhizomeRenderer
import com.jetbrains.toolbox.ui.window.ComposeWindowManager
import com.jetbrains.toolbox.ui.window.ComposeWindowsService
import com.jetbrains.toolbox.ui.window.SnackbarItemsProvider

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.binds
import org.koin.dsl.module

public val uiCommonModule: Module = module {
    // Rhizome entity types, each qualified by the type of its companion
    single<EntityType<*>>(TypeQualifier(KitchenSinkTabEntity.Companion::class)) { KitchenSinkTabEntity }
    single<EntityType<*>>(TypeQualifier(KitchenSinkRhizomeContentEntity.Companion::class)) { KitchenSinkRhizomeContentEntity }
    single<EntityType<*>>(TypeQualifier(MediaTypeIconEntity.Companion::class)) { MediaTypeIconEntity }
    // The helper receives the whole Koin container rather than specific dependencies, so what it
    // resolves is decided inside it when it runs.
    single { EntityRendererHelper(getKoin()) }
    // Through binds, one instance answers requests for ImageIdResolverImpl, ImageIdResolver and
    // ImageIdCache alike.
    single {
        ImageIdResolverImpl(
            get<ImageManager>()
        )
    } binds arrayOf(ImageIdResolver::class, ImageIdCache::class)
    // named<T>() keys this renderer by the entity class itself, not by its companion as the entity
    // types above are, so lookups must use the same qualifier.
    single<EntityRenderer<*>>(named<KitchenSinkRhizomeContentEntity>()) {
        KitchenSinkRhizomeRenderer()
    }
    // Both bound interfaces resolve to this single instance, so code posting snackbars and code
    // reading their items reach the same object.
    single {
        SnackbarManagerImpl(get<I18n>())
    } binds arrayOf(
        SnackbarManager::class,
        SnackbarItemsProvider::class
    )

    single {
        ComposeWindowManager()
    }

    single {
        FrontendWindowWorker(get())
    }

    // Created eagerly when the Koin container starts
    single(createdAtStart = true) {
        CommonRhizomeWorker(get())
    }
}

/**
 * The module containing [uiCommonModule] together with the actual full implementations.
 */
public val uiCommonModuleWithImpls: Module = module {
    // Pulls in every base definition, so loading only this module yields the full set.
    includes(uiCommonModule)

    // The coroutine context is fetched under the "rhizome" name, separate from the unqualified
    // CoroutineScope passed below.
    single<CommonComposeSetupBase> {
        CommonComposeSetupBase(
            settingsManager = get<SettingsManager>(),
            themeManager = get<ThemeManager>(),
            rhizomeContext = get<CoroutineContext>(named("rhizome")),
            i18nManager = get<I18nManager>(),
            entityRendererHelper = get<EntityRendererHelper>(),
            imageIdResolver = get<ImageIdResolver>(),
            coroutineScope = get<CoroutineScope>(),
        )
    }

    single {
        // No extra composition locals are supplied in this wiring.
        ComposeWindowsService(
            composeWindowManager = get<ComposeWindowManager>(),
            composeSetup = get<CommonComposeSetupBase>(),
            exitTrigger = get<ExitTrigger>(),
            exceptionCollector = get<ExceptionCollector>(),
            settingsManager = get<SettingsManager>(),
            coroutineScope = get<CoroutineScope>(),
            extraCompositionLocals = emptyList()
        )
    }
}
