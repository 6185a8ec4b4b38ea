package com.jetbrains.toolbox.intellij.vmoptions

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger
import java.util.UUID

class VmOptionsValidator(
    private val fileSystem: FileSystem,
    private val portsDirectory: Path
) {

    /**
     * Existing token and port file values are kept and only missing ones are generated, so they
     * stay stable across repeated edits.
     */
    fun ensureIdeNotificationProperties(editor: VmOptionsEditor) {
        // ensure we have a notification token, otherwise generate a random one
        if (editor.getSystemProperty("toolbox.notification.token") == null) {
            val toolboxTokenValue = UUID.randomUUID().toString()
            editor.setSystemProperty("toolbox.notification.token", toolboxTokenValue)
        }

        // ensure we have portFile property, otherwise create a random uuid as a file name
        if (editor.getSystemProperty("toolbox.notification.portFile") == null) {
            // This is only a path under portsDirectory with a random "<uuid>.port" name. No file
            // is created here.
            val toolboxPortFile = (portsDirectory / "${UUID.randomUUID()}.port").toString()
            editor.setSystemProperty("toolbox.notification.portFile", toolboxPortFile)
        }
    }

    // Removes directory system properties that point to non-existent paths under the temp directory.
    fun removeTempSystemOptions(editor: VmOptionsEditor, tempDir: Path = StandardPaths.okioTempDir) {
        val dropDirs = listOf(
            "idea.config.path", "idea.system.path", "idea.plugins.path", "idea.log.path"
        )
        for (dirToDrop in dropDirs) {
            val propValue = editor.getSystemProperty(dirToDrop) ?: continue
            val path = propValue.value.toPath()

            // Both conditions are needed. A path that exists, or that lies outside tempDir, keeps
            // its property.
            if (!fileSystem.exists(path) && tempDir.contains(path)) {
                Logger.debug("$propValue is under temp directory and doesn't exist, removing property")
                editor.removeSystemProperty(dirToDrop)
            }
        }
    }

    /**
     * Determines the default Xmx values by parsing the default vmoptions file and ensures the current Xmx
     * is not lower than the default value. If it is, it sets the current value to the default.
     */
    fun ensureXmxOption(defaultEditor: VmOptionsEditor, path: Path, editor: VmOptionsEditor) {
        val defaultXmx = defaultEditor.xmx
        val defaultXmxInMb = defaultXmx?.inMegaBytes()
        if (defaultXmx == null || defaultXmxInMb == null) {
            Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $path")
            return
        }
        val xmx = editor.xmx
        val xmxMb = xmx?.inMegaBytes()
        // A current value that cannot be parsed is replaced by the default instead of being
        // compared.
        if (xmxMb == null) {
            Logger.warn("ensureCorrectSettings: unable to parse xmx in $path, restoring default value of $defaultXmx")
            editor.applyVmOption(defaultXmx)
            return
        }

        // Comparison is in whole megabytes. For example, with a default of 2g (2048) and a current
        // value of 1500m, the default is restored. An equal or higher value is kept.
        if (xmxMb < defaultXmxInMb) {
            Logger.warn("ensureCorrectSettings: current xmx ${xmxMb}m is less than default xmx ${defaultXmxInMb}m. Restoring default value of $defaultXmx in $path")
            editor.applyVmOption(defaultXmx)
        }
    }
}
