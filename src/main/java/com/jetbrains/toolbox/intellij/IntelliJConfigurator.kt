/*
 * Keeps an installed IntelliJ-family tool instance aligned with the feed and with its .vmoptions
 * file whenever it is installed, updated, refreshed or reconfigured. All four entry points call
 * configure. It first fills in the major version, the default config directories and the product
 * code from the current availableTools snapshot. It then edits the .vmoptions file to enforce a
 * minimum Xmx and the managed-by property, and writes the resulting Xmx, IDE directories and
 * default Xmx back into the channel and tool extensions. Enterprise settings can turn an unmanaged
 * channel into a managed one along the way.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtension
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.DefaultConfigDirectories
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsEditor
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsFileLocationSideEffect
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.computeDefaultXmxForIntelliJ
import com.jetbrains.toolbox.intellij.vmoptions.getIDEDirectories
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.SideEffect
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class IntelliJConfigurator(
  private val availableTools: StateFlow<AvailableTools>,
  private val vmOptionsManager: VmOptionsManager,
  private val systemInfoProvider: SystemInfoProvider,
  private val executablePathProvider: ExecutablePathProvider,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) :
  ToolInstallConfigurator,
  ToolReconfigurator,
  ToolRefreshHandler,
  ToolUpdateConfigurator {

  override val priority: ToolConfigurator.Priority
    get() = ToolConfigurator.Priority.HIGH

  /**
   * configure reads the .vmoptions path, so this configurator declares
   * VmOptionsFileLocationSideEffect as something it must run after.
   */
  override val runAfter: List<SideEffect>
    get() = listOf(VmOptionsFileLocationSideEffect)

  override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance)
  }

  override suspend fun reconfigure(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance)
  }

  override suspend fun configureAfterInstall(toolInstance: ToolInstance): ToolInstance {
    return configure(toolInstance)
  }

  override suspend fun configureAfterUpdate(toolInstance: ToolInstance, previousToolInstance: ToolInstance): ToolInstance {
    // Paths are compared before and after the update. Only when they differ are the notification
    // token and port-file properties removed in configure. Equal paths, including both being null,
    // keep them.
    val shouldResetPortFile = toolInstance.getVmoptionsPath() != previousToolInstance.getVmoptionsPath()
    return configure(toolInstance, shouldResetPortFile)
  }

  private suspend fun configure(instance: ToolInstance, shouldResetPortFile: Boolean = false): ToolInstance {
    // Tools missing from the current feed snapshot, or feed entries without intelliJProperties,
    // are returned untouched, and their .vmoptions file is not edited.
    val currentAvailableVersions = availableTools.value.tools[instance.tool.toolId] ?: return instance
    if (currentAvailableVersions.tool.intelliJProperties == null) return instance

    // fill in the major version when the installed tool doesn't have it yet
    val majorVersion = detectMajorVersion(instance)
    val updatedUpdateInfo = if (majorVersion != null) {
      instance.copy(
        tool = instance.tool.copy(majorVersion = majorVersion)
      )
    }
    else {
      instance
    }

    // The lookup uses updatedUpdateInfo rather than instance, so a major version just derived from
    // the build number is available to the guessing fallback.
    val defaultConfigDirectoriesFromFeed = detectDefaultConfigDirectories(currentAvailableVersions, updatedUpdateInfo)
    val productCodeFromFeed = currentAvailableVersions.tool.intelliJProperties?.productCode

    // Two passes merge feed data into the IntelliJToolExtension. The first sets
    // defaultConfigDirectories only when the existing extension has none. The second always
    // overwrites productCode. Each pass appends a new extension if none exists, so when both feed
    // values are present the second pass updates the extension the first one added. A null
    // defaultXmx becomes an empty string here and is overwritten later with the computed default.
    val modifiedInstance = updatedUpdateInfo
      .let { instance ->
        if (defaultConfigDirectoriesFromFeed != null) {
          val updatedTool = instance.tool.copy(extensions = instance.tool.extensions.let { extensions ->
            if (extensions.any { it is IntelliJToolExtension }) {
              extensions.map { extension ->
                when (extension) {
                  is IntelliJToolExtension -> IntelliJToolExtension(
                    defaultConfigDirectories = extension.defaultConfigDirectories
                                               ?: defaultConfigDirectoriesFromFeed,
                    defaultXmx = extension.defaultXmx ?: "",
                    productCode = extension.productCode,
                  )

                  else -> extension
                }
              }
            }
            else {
              extensions + IntelliJToolExtension(
                defaultConfigDirectories = defaultConfigDirectoriesFromFeed,
                defaultXmx = "",
              )
            }
          })

          instance.copy(tool = updatedTool)
        }
        else {
          instance
        }
      }
      .let { instance ->
        if (productCodeFromFeed != null) {
          val updatedTool = instance.tool.copy(extensions = instance.tool.extensions.let { extensions ->
            if (extensions.any { it is IntelliJToolExtension }) {
              extensions.map { extension ->
                when (extension) {
                  is IntelliJToolExtension -> IntelliJToolExtension(
                    defaultConfigDirectories = extension.defaultConfigDirectories,
                    defaultXmx = extension.defaultXmx ?: "",
                    productCode = productCodeFromFeed,
                  )

                  else -> extension
                }
              }
            }
            else {
              extensions + IntelliJToolExtension(
                defaultConfigDirectories = null,
                defaultXmx = "",
                productCode = productCodeFromFeed,
              )
            }
          })

          instance.copy(tool = updatedTool)
        }
        else {
          instance
        }
      }

    // Without a .vmoptions path no file is edited. The instance still carries the feed data merged
    // above, but it gets no Xmx, IDE directories or default Xmx.
    val vmoptionsPath = modifiedInstance.getVmoptionsPath()
    if (vmoptionsPath == null) {
      Logger.error(".vmoptions file path is null for $modifiedInstance")
      return modifiedInstance
    }
    // The default Xmx depends on total system memory, and the same value later becomes the tool
    // extension's defaultXmx.
    val defaultXmx = VmOption.createXmxOption(computeDefaultXmxForIntelliJ(systemInfoProvider.getTotalMemory()))
    val validationRules = VmOptionsManager.ValidationRules(defaultXmx = defaultXmx)

    // The block runs against the file's options under the validation rules, and the returned
    // options are the source of the stored Xmx and IDE directories.
    val resultingOptionsInFile = vmOptionsManager.edit(vmoptionsPath, validationRules) {
      // This can only raise Xmx. A user value at or above the default survives.
      ensureXmx(this, defaultXmx)
      // This is rewritten on every configure, so the property follows the current executable path.
      setSystemProperty(
        name = "ide.managed.by.toolbox",
        value = executablePathProvider.absolutePath,
      )
      if (shouldResetPortFile) {
        removeSystemProperty(name = "toolbox.notification.token")
        removeSystemProperty(name = "toolbox.notification.portFile")
      }
    }

    val resultingXmx = resultingOptionsInFile.xmx
    val resultingIdeDirectories = resultingOptionsInFile.getIDEDirectories()

    // Absent enterprise settings, or an absent flag, count as not allowed, so unmanaged channels
    // get converted by default.
    val unmanagedInstallationAllowed =
      enterpriseToolboxSettingsProvider.settings.value?.allowUnmanagedIdeInstallation?.value ?: false
    val instanceToProcess = if (!unmanagedInstallationAllowed) {
      val enterprise = modifiedInstance.channel.getEnterprise()
      if (enterprise?.isUnmanaged == true) {
        // if unmanaged IDE installation is not allowed, mark every locally installed IDE as managed
        val toolName = modifiedInstance.channel.displayNameWithVersion(modifiedInstance.tool as EphemeralTool)
        Logger.info("Unmanaged IDE installation is not allowed, $toolName will become managed")
        // Only the EnterpriseChannelExtension is replaced, with isUnmanaged set to false. Every
        // other channel extension is kept as is.
        modifiedInstance.copy(channel = modifiedInstance.channel.copy(extensions =
          modifiedInstance.channel.extensions.map { extension ->
            when (extension) {
              is EnterpriseChannelExtension -> extension.copyCustomized(isUnmanaged = false)
              else -> extension
            }
          }))
      }
      else {
        modifiedInstance
      }
    }
    else {
      modifiedInstance
    }

    // The channel side stores what the edited file ended up with. The tool side always gets the
    // computed default Xmx, while keeping the product code and config directories merged above.
    val resultingInstance = instanceToProcess
      .copy(
        channel = instanceToProcess.channel.let { channel ->
          if (channel.extensions.any { it is IntelliJChannelExtension }) {
            channel.copy(
              extensions = channel.extensions.map {
                // Customized directories are kept only if the channel is still unmanaged at this
                // point. Channels converted above therefore have their directories replaced by the
                // ones read from the file.
                when (it) {
                  is IntelliJChannelExtension -> it.copy(
                    xmx = resultingXmx?.value,
                    // unmanaged installations keep their customized directories
                    ideDirectories = if (instanceToProcess.channel.getEnterprise()?.isUnmanaged == true &&
                                         it.ideDirectories?.isCustomized() == true) {
                      it.ideDirectories
                    }
                    else {
                      resultingIdeDirectories
                    },
                  )

                  else -> it
                }
              },
            )
          }
          else {
            // With no existing channel extension, there are no customized directories to preserve,
            // so the file's directories are used directly.
            channel.copy(
              extensions = channel.extensions + IntelliJChannelExtension().copy(
                xmx = resultingXmx?.value,
                ideDirectories = resultingIdeDirectories,
              ),
            )
          }
        },
        tool = instanceToProcess.tool.let { tool ->
          if (tool.extensions.any { it is IntelliJToolExtension }) {
            tool.copy(
              extensions = tool.extensions.map {
                when (it) {
                  is IntelliJToolExtension -> it.copy(
                    productCode = it.productCode,
                    defaultXmx = defaultXmx.value,
                    defaultConfigDirectories = it.defaultConfigDirectories,
                  )

                  else -> it
                }
              },
            )
          }
          else {
            // This branch is reached only when neither feed value was available above, so the new
            // extension has no directories or product code.
            tool.copy(
              extensions = tool.extensions + IntelliJToolExtension(
                defaultConfigDirectories = null,
                defaultXmx = defaultXmx.value,
                productCode = null,
              ),
            )
          }
        })

    return resultingInstance
  }

  /**
   * An already known major version always wins. The build number is consulted only when it is
   * missing.
   */
  private fun detectMajorVersion(toolInstance: ToolInstance): ApplicationMajorVersion? {
    return if (toolInstance.tool.majorVersion != null) {
      toolInstance.tool.majorVersion
    }
    else {
      detectMajorVersionFromBuildNumber(toolInstance.tool.buildNumber)
    }
  }

  /**
   * Only a three-character numeric first component is accepted. For example, "231" gives 231 / 10
   * = 23 and 231 % 10 = 1, so the name is "2023.1" and the second value is 231000. Components such
   * as "31" or "2023", or non-numeric ones, yield null.
   */
  private fun detectMajorVersionFromBuildNumber(build: BuildNumber): ApplicationMajorVersion? {
    val buildNumberComponents = build.components.firstOrNull() ?: return null
    if (buildNumberComponents.length != 3) return null
    val fractionalMajorVersion = try {
      buildNumberComponents.toInt()
    }
    catch (e: NumberFormatException) {
      return null
    }

    return ApplicationMajorVersion("20" + fractionalMajorVersion / 10 + "." + fractionalMajorVersion % 10, fractionalMajorVersion * 1000)
  }

  /**
   * The exact installed build's feed directories are preferred. Otherwise the stable build's
   * directories are adapted by swapping version names. The guess is skipped when there is no major
   * version or name, when the build is below 201, or when the tool is jetBrainsClient.
   */
  private fun detectDefaultConfigDirectories(availableToolWithVersions: ToolWithVersions, toolInstance: ToolInstance): DefaultConfigDirectories? {
    val toolId = toolInstance.tool.toolId
    val versions = availableToolWithVersions.versions
    val toolBuildNumber = toolInstance.tool.buildNumber
    // All builds of all feed versions are searched lazily, and the first one whose id equals the
    // installed build number is taken.
    val selectedBuild = versions.asSequence().flatMap { it.builds }
                          .firstOrNull { it.id == toolBuildNumber }
    val selectedBuildDir = selectedBuild?.intelliJProperties?.defaultConfigDirectories

    if (selectedBuildDir != null) return selectedBuildDir

    val majorVersion = toolInstance.tool.majorVersion ?: return null
    val ourToolMajorVersionName = resolveVersionName(majorVersion, toolId, toolInstance.tool.buildNumber) ?: return null


    if (toolBuildNumber < BuildNumber("201")) return null
    if (toolId == WellKnownApplications.jetBrainsClient) return null

    try {
      Logger.debug("Trying to guess config directories for ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")

      val stableToolBuild = availableToolWithVersions.stableToolBuild
      Logger.debug("Using ${stableToolBuild.displayName} as reference for guessing config directories")

      // If the stable build has no directories, or its version name cannot be resolved, nothing is
      // guessed.
      val referenceToolConfigDirectories = stableToolBuild.build.intelliJProperties?.defaultConfigDirectories ?: return null

      val referenceToolMajorVersionName = resolveVersionName(stableToolBuild.version.majorVersion, toolId, stableToolBuild.build.id)
                                          ?: return null

      Logger.debug("Using $ourToolMajorVersionName as major version of ${toolInstance.channel.displayNameWithVersion(toolInstance.tool as EphemeralTool)}")

      // Suppose the reference name is "2024.1" and ours is "2023.1". The first "2024.1" in each of
      // system, config, logs and plugins then becomes "2023.1". If any one path lacks the
      // reference name, the whole guess fails and null is returned instead of a partial result.
      return referenceToolConfigDirectories.copy(
        system = referenceToolConfigDirectories.system.replaceFirstOrFail(referenceToolMajorVersionName, ourToolMajorVersionName),
        config = referenceToolConfigDirectories.config.replaceFirstOrFail(referenceToolMajorVersionName, ourToolMajorVersionName),
        logs = referenceToolConfigDirectories.logs.replaceFirstOrFail(referenceToolMajorVersionName, ourToolMajorVersionName),
        plugins = referenceToolConfigDirectories.plugins.replaceFirstOrFail(referenceToolMajorVersionName, ourToolMajorVersionName),
      )
    }
    catch (e: IllegalStateException) {
      Logger.warn(e, "Config directory guess failed")
      return null
    }
  }

  /**
   * For Android Studio the majorVersion argument is ignored. The name can be null when the build's
   * first component is not three digits, which makes callers give up on guessing.
   */
  private fun resolveVersionName(
    majorVersion: ApplicationMajorVersion,
    toolId: ApplicationType,
    toolBuildNumber: BuildNumber,
  ): String? {
    return when (toolId) {
      // for Android Studio the version name is derived from the build number
      WellKnownApplications.androidStudio -> detectMajorVersionFromBuildNumber(toolBuildNumber)?.name
      else -> majorVersion.name
    }
  }

  /**
   * The result is whichever Xmx is in effect after the call. The editor is changed only when the
   * old value is missing or smaller than the default.
   */
  private fun ensureXmx(
    options: VmOptionsEditor,
    defaultXmx: VmOption.Xmx,
  ): VmOption.Xmx {
    val oldXmx = options.xmx
    if (oldXmx != null && oldXmx >= defaultXmx) return oldXmx

    options.applyVmOption(defaultXmx)
    return defaultXmx
  }

  companion object {
    /**
     * check throws IllegalStateException when the substring is absent, which
     * detectDefaultConfigDirectories catches. Only the first occurrence is replaced.
     */
    internal fun PathWithVariables.replaceFirstOrFail(oldValue: String, newValue: String): PathWithVariables {
      check(value.contains(oldValue)) { "Path substitution is impossible. '$value' doesn't contain substring '$oldValue'" }

      return PathWithVariables(value.replaceFirst(oldValue, newValue))
    }
  }
}
