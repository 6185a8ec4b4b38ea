package com.jetbrains.toolbox.frontend.api

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.frontend.FrontendDialogEntity
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

// Each entity type is registered as an EntityType singleton, qualified by its companion class
val frontendApiModule: Module = module {
  // Both bindings share the type EntityType<*>, so the companion-class qualifier alone keeps them
  // distinct in Koin and lets each be resolved.
  single<EntityType<*>>(qualifier = TypeQualifier(FrontendDialogEntity.Companion::class)) { FrontendDialogEntity }
  single<EntityType<*>>(qualifier = TypeQualifier(FrontendSettingsEntity.Companion::class)) { FrontendSettingsEntity }
}
