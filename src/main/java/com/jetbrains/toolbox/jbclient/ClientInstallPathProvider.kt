/*
 * Supplies the directory path, as an okio Path, where client builds are installed.
 */
package com.jetbrains.toolbox.jbclient

import okio.Path

interface ClientInstallPathProvider {

    val installDirectoryPath: Path

}
