/*
 * Returns the path given at construction, unchanged, on every read.
 */
package com.jetbrains.toolbox.jbclient

import okio.Path

class ClientInstallPathProviderImpl(private val installPath: Path) : ClientInstallPathProvider {

    override val installDirectoryPath: Path
        get() = installPath

}
