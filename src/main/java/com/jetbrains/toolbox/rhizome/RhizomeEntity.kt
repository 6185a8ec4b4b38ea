package com.jetbrains.toolbox.rhizome

import com.jetbrains.rhizomedb.EntityType
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Binds [type] as an EntityType, qualified by its companion's class, as the kernel's start collects them. */
fun Module.rhizomeEntity(type: EntityType<*>) {
  single<EntityType<*>>(TypeQualifier(type::class)) { type }
}
