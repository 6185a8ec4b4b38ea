/*
 * Declares the Koin wiring for Patronus: an updater and an initializer built from the account
 * manager, plus the entity types of its store, each bound as EntityType<*>.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.accounts.space.accountsSpaceModule
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val patronusModule = module {
    includes(accountsSpaceModule)

    single {
        PatronusUpdater(
            accountManager = get(),
        )
    }
    // createdAtStart makes Koin build this eagerly at startup, which in turn resolves the updater
    // singleton above.
    single(createdAtStart = true) {
        PatronusInitializer(
            scope = get(),
            accountManager = get(),
            patronusUpdater = get()
        )
    }

    // entity types
    single<EntityType<*>>(TypeQualifier(PatronusStateEntity.Companion::class)) { PatronusStateEntity }
    // All entity bindings share the type EntityType<*>, so each needs its own TypeQualifier, here
    // keyed on the entity's companion class, or the definitions would collide.
    single<EntityType<*>>(TypeQualifier(PatronusRobotEntity.Companion::class)) { PatronusRobotEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckEntity.Companion::class)) { PatronusRobotCheckEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckAttemptEntity.Companion::class)) { PatronusRobotCheckAttemptEntity }
    single<EntityType<*>>(TypeQualifier(PatronusRobotCheckAttemptFailedTestEntity.Companion::class)) { PatronusRobotCheckAttemptFailedTestEntity }
}
