/*
 * Decides which VM option edits an enterprise update needs for one tool instance. calculateChanges
 * reads the instance's current VM options file and passes the server options through the
 * preprocessor together with that file's options and the options previously provisioned for the
 * channel. It then keeps only additions and removals that would still alter the file. Predefined
 * system options missing from the file are gathered separately but reported only when no
 * enterprise change is left, so enterprise changes take precedence and hide any predefined gaps.
 */
package com.jetbrains.toolbox.enterprise.vmoptions

import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import com.jetbrains.toolbox.enterprise.settings.getEnterprise
import com.jetbrains.toolbox.intellij.vmoptions.VmOption
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseVmOptionsChangesCalculator(
  private val vmOptionsManager: VmOptionsManager,
  private val predefinedVmOptionsProvider: EnterprisePredefinedVmOptionsProvider,
  private val vmOptionsPreprocessor: EnterpriseVmOptionsPreprocessor
) {
  sealed class Result {

    data class Changes(val vmOptions: List<EnterpriseVmOption>) : Result()

    /**
     * This result is returned when there are no changes to enterprise VM options, but there are changes to the predefined VM options.
     */
    data class ChangesInPredefinedOptions(val vmOptions: List<String>) : Result()

    data object NoChanges : Result()

    /**
     * Returned before anything is read when the tool instance yields no VM options path.
     */
    data object MissingVmOptionsFile : Result()
  }


  suspend fun calculateChanges(
    toolInstance: ToolInstance,
    enterpriseVmOptions: VmOptionsV2,
    configPath: Path
  ): Result {

    val vmOptionsPath = toolInstance.getVmoptionsPath()

    if (vmOptionsPath == null) {
      Logger.warn("Can't calculate VM options changes. VM options file location can not be determined for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")
      return Result.MissingVmOptionsFile
    }

    Logger.info("Filtering out TBE VM options to apply to ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")

    val provider = vmOptionsManager.createProvider(vmOptionsPath)
    // Parsed once from the file and reused both by the add/remove filters and by the
    // predefined-option check below.
    val existingVmOptions: List<VmOption> = provider.options

    // enterprise VM options previously provisioned for this channel
    val existingEnterpriseVmOptions = toolInstance.channel.getEnterprise()?.enterpriseVmOptions ?: emptyList()

    val processedEnterpriseVmOptions = vmOptionsPreprocessor.process(
      enterpriseVmOptions.enterpriseVmOptions,
      existingVmOptions,
      existingEnterpriseVmOptions
    )

    val enterpriseVmOptionsChanges = processedEnterpriseVmOptions.filter { vmOption ->
      when (vmOption.provisionMode) {
        ProvisionMode.ADD_ONCE, ProvisionMode.ADD_PERMANENTLY -> {
          shouldApplyVmOption(vmOption, existingVmOptions, existingEnterpriseVmOptions)
        }

        ProvisionMode.REMOVE_ONCE, ProvisionMode.REMOVE_PERMANENTLY -> {
          shouldRemoveVmOption(vmOption, existingVmOptions, existingEnterpriseVmOptions)
        }

        // Options with an unrecognised mode are always dropped and never produce a change.
        ProvisionMode.UNKNOWN -> {
          false
        }
      }
    }

    val unappliedPredefinedVmOptions = mutableListOf<String>()

    // Predefined options
    run {
      val predefinedVmOptions = predefinedVmOptionsProvider.getPredefinedSystemVmOptions(toolInstance, configPath)
      for (predefinedVmOption in predefinedVmOptions) {
        // A predefined option counts as applied only if an equal VmOption is already in the file;
        // each missing one is reported by its string form.
        if (!existingVmOptions.contains(predefinedVmOption)) {
          unappliedPredefinedVmOptions.add(predefinedVmOption.toString())
        }
      }
    }

    // An empty enterprise result alone does not mean NoChanges, because unapplied predefined
    // options still yield ChangesInPredefinedOptions.
    return when {
      enterpriseVmOptionsChanges.isEmpty() -> {
        if (unappliedPredefinedVmOptions.isNotEmpty()) {
          Result.ChangesInPredefinedOptions(unappliedPredefinedVmOptions)
        }
        else {
          Result.NoChanges
        }
      }

      else -> Result.Changes(enterpriseVmOptionsChanges)
    }
  }

  private fun shouldApplyVmOption(
    enterpriseVmOptionToAdd: EnterpriseVmOption,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>
  ): Boolean {

    // The raw option text is parsed so it can be matched against the file's entries with isSameAs.
    val vmOption = VmOption.createVmOption(enterpriseVmOptionToAdd.option.value)

    val existingVmOption = existingVmOptions.firstOrNull { existingVmOption -> existingVmOption.isSameAs(vmOption) }

    // Equality is used for the lookup, so a non-null result always equals the incoming option and
    // the inequality checks below only hold when this is null.
    val existingEnterpriseVmOption = existingEnterpriseVmOptions.firstOrNull { it == enterpriseVmOptionToAdd }

    // For an option missing from the file, it is applied if it is forced or was never provisioned.
    // A non-forced option that was provisioned before and later removed from the file is not
    // re-added.
    return if (existingVmOption == null) {
      enterpriseVmOptionToAdd.provisionMode.isForced || existingEnterpriseVmOption == null || enterpriseVmOptionToAdd != existingEnterpriseVmOption
    }
    else {
      // For an option already in the file, it is applied only if the values differ and it is
      // forced or new. For example, if the file has -Xmx2g and an unprovisioned -Xmx4g arrives,
      // the result is true. If -Xmx2g arrives, it is false.
      vmOption.value != existingVmOption.value && (enterpriseVmOptionToAdd.provisionMode.isForced || enterpriseVmOptionToAdd != existingEnterpriseVmOption)
    }
  }

  private fun shouldRemoveVmOption(
    enterpriseVmOptionToRemove: EnterpriseVmOption,
    existingVmOptions: List<VmOption>,
    existingEnterpriseVmOptions: List<EnterpriseVmOption>
  ): Boolean {

    val existingVmOptionExists = existingVmOptions.any {
      // Matching is by string prefix, so removing "-Xmx" matches "-Xmx2048m". It also matches any
      // longer option name that starts with the same text.
      it.toString().startsWith(enterpriseVmOptionToRemove.option.value)
    }

    // A removal is kept only if a matching entry is present and it is forced or this exact option
    // was not provisioned before.
    return existingVmOptionExists &&
           (enterpriseVmOptionToRemove.provisionMode.isForced || !existingEnterpriseVmOptions.contains(enterpriseVmOptionToRemove))
  }
}
