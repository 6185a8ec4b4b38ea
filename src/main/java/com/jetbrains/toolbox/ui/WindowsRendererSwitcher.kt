/*
 * Detects the machine's video controllers through WMI and rewrites internal graphics settings
 * based on them. Construction launches applyRules in the supplied scope. applyRules enumerates the
 * GPUs, logs them and tests every rule against every GPU, calling a rule's apply on each match.
 * The single rule here switches a Default or Direct3D graphics API to OpenGL for Intel adapters
 * within a fixed driver range.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.GraphicsApi
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.sun.jna.platform.win32.COM.WbemcliUtil
import com.sun.jna.platform.win32.Ole32
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class WindowsRendererSwitcher(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) {
    data class VideoController(
        val name: String, val driverVersion: String,
    ) {

        // WMI properties queried from Win32_VideoController
        enum class Property {
            /**
             * These names are used verbatim as WMI column names, so renaming a constant breaks the
             * lookup in getVideoControllers.
             */
            Name, DriverVersion
        }
    }

    class Rule(
        val name: String,
        val match: (VideoController) -> Boolean,
        val apply: () -> Unit
    )

    /**
     * Driver versions are compared as strings, character by character, so "32.0.101.6555" lies
     * between the bounds and matches while "32.0.101.6558" does not.
     */
    private val rules: List<Rule> = listOf(
        Rule(
            name = "TBX-15013: Switching Direct3D renderer to OpenGL for Intel 32.0.101.6554-6557 drivers",
            match = { videoController ->
                val graphicsApi = settingsManager.settings.value.internal.graphicsApi
                (graphicsApi == GraphicsApi.Default || graphicsApi == GraphicsApi.Direct3D)
                        && videoController.name.contains("Intel")
                        && videoController.driverVersion >= "32.0.101.6554" && videoController.driverVersion <= "32.0.101.6557"
            },
            apply = {
                settingsManager.updateInternalSettings { internalSettings ->
                    internalSettings.copy(graphicsApi = GraphicsApi.OpenGL)
                }
            },
        )
    )

    init {
        coroutineScope.launch {
            applyRules()
        }
    }

    fun applyRules() {
        val gpus = getVideoControllers()
        Logger.info("GPUs: $gpus")
        // A rule's apply runs once per matching GPU, so several matching adapters trigger it
        // several times.
        rules.forEach { rule ->
            gpus.forEach { gpu ->
                if (rule.match(gpu)) {
                    Logger.info("Applying rule '${rule.name}'. Matched GPU: $gpu")
                    rule.apply()
                }
            }
        }
    }

    fun getVideoControllers(): List<VideoController> {
        val videoControllers = mutableListOf<VideoController>()
        try {
            // COM must be initialized on the current thread before the WMI query; flag 0 selects
            // the multithreaded apartment.
            Ole32.INSTANCE.CoInitializeEx(null, 0)
            val query = WbemcliUtil.WmiQuery("Win32_VideoController", VideoController.Property::class.java)
            val result = query.execute()
            for (i in 0 until result.resultCount) {
                videoControllers.add(
                    VideoController(
                        name = result.getValue(VideoController.Property.Name, i).toString(),
                        driverVersion = result.getValue(VideoController.Property.DriverVersion, i).toString(),
                    )
                )
            }
        } catch (e: Exception) {
            Logger.warn(e, "Failed to enumerate video controllers")
        } finally {
            // Pairs with CoInitializeEx and runs even after a failure; on error the list stays
            // empty or partial, and applyRules simply finds fewer matches.
            Ole32.INSTANCE.CoUninitialize()
        }
        return videoControllers
    }
}
