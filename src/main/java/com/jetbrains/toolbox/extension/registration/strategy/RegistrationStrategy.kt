/*
 * Declares paired hooks that register and deregister a given manifest file path.
 */
package com.jetbrains.toolbox.extension.registration.strategy

import okio.Path

interface RegistrationStrategy {

    fun onRegister(manifestFile: Path)

    fun onDeregister(manifestFile: Path)

}
