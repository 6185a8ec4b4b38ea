/*
 * Saves and looks up hive names keyed by tool extension; a null lookup means none is stored yet.
 */
package com.jetbrains.toolbox.resharper.hive

import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
interface HiveStorage {
    suspend fun storeHive(extension: ReSharperToolExtension, hiveName: String)
    suspend fun getStoredHive(extension: ReSharperToolExtension): String?
}
