/*
 * Builds the default config, system, plugins and logs directories of an IDE by appending a
 * vendor-based fragment to OS well-known base folders. Every method returns null when that
 * fragment cannot be built.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.tools.model.ProductInfo
import okio.Path

/**
 * Default implementation of [IntelliJDefaultDirectoryProvider].
 *
 * @param wellKnownPaths the OS-specific paths
 * @param osType the OS type
 */
public class IntelliJDefaultDirectoryProviderImpl(
    private val wellKnownPaths: WellKnownPaths,
    private val osType: OS.Type,
) : IntelliJDefaultDirectoryProvider {
    override fun config(productInfo: ProductInfo): Path? = getPathFragment(productInfo)?.let {
        wellKnownPaths.configHome / it
    }

    override fun system(productInfo: ProductInfo): Path? = getPathFragment(productInfo)?.let {
        wellKnownPaths.cacheHome / it
    }

    override fun plugins(productInfo: ProductInfo): Path? = getPathFragment(productInfo)?.let {
        // With fragment A/B, Linux gives dataHome/A/B, while Windows and Mac add a plugins folder:
        // dataHome/A/B/plugins.
        when (osType) {
            OS.Type.Linux -> wellKnownPaths.dataHome / it
            OS.Type.Windows, OS.Type.Mac -> wellKnownPaths.dataHome / it / "plugins"
        }
    }

    override fun logs(productInfo: ProductInfo): Path? = getPathFragment(productInfo)?.let {
        // With fragment A/B, Linux and Windows give logsHome/A/B/log, while Mac uses logsHome/A/B
        // directly.
        when (osType) {
            OS.Type.Linux, OS.Type.Windows -> wellKnownPaths.logsHome / it / "log"
            OS.Type.Mac -> wellKnownPaths.logsHome / it
        }
    }
}
