/*
 * Defines two Koin string qualifiers that tell admin and user config bindings apart.
 */
package com.jetbrains.toolbox.enterprise

import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

object TbeConfigType {
    val ADMIN: StringQualifier = named("tbeAdminConfig")
    val USER: StringQualifier = named("tbeUserConfig")
}
