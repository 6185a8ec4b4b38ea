package com.jetbrains.toolbox.extension.manifest

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.integration.OSIntegrationManager
import okio.Path

/**
 * Collects metadata required for creating manifest files for the supported native messaging hosts
 *
 */
class ManifestMetadataProvider(
    private val os: OS.Type,
    private val osIntegrationManager: OSIntegrationManager,
    /**
     * The application identifier sent by the Chrome/Firefox extensions to connect to
     */
    val appId: String
) {

    private val executableName = "extension-helper"

    /**
     * Computed on first read and cached. For example, on Windows this gives the installation
     * directory plus extension-helper.exe.
     */
    val executablePath: Path by lazy {
        // Throws if no installation path is known. lazy keeps no value after a failure, so the
        // next read tries again.
        val binaryDirectory = osIntegrationManager.installationPath
        val suffix = when (os) {
            OS.Type.Windows -> ".exe"
            OS.Type.Linux -> ""
            OS.Type.Mac -> ".kexe"
        }
        binaryDirectory.resolve(executableName + suffix)
    }
}
