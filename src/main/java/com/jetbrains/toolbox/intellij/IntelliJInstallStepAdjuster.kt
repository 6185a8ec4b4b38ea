/*
 * Prepares IntelliJ install steps and commands before they run by pointing the IDE at a vmoptions
 * file and editing that file. Both adjust methods first call withVmoptionsPath, which reuses a
 * vmoptions path already set in the environment variables or copies the tool's channel vmoptions
 * into a temp file and adds variables naming it. They then edit that file through
 * VmOptionsManager, applying extra options and removing every option starting with -agentlib. Two
 * value-class wrappers let the same helper add variables to either an AdditionalInstallStep or a
 * Command and get back the updated copy through flush. cleanupInstallStep afterwards copies
 * idea.log into the debug log.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallStep
import com.jetbrains.toolbox.feed.Command
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.applyVmOptions
import com.jetbrains.toolbox.intellij.vmoptions.generateVmOptionsName
import com.jetbrains.toolbox.intellij.vmoptions.getVmoptionsPath
import com.jetbrains.toolbox.tools.model.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlin.jvm.JvmInline
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class IntelliJInstallStepAdjuster(
  private val vmOptionsManager: VmOptionsManager,
  private val fileSystem: FileSystem,
) : InstallStepAdjuster {
  
  override suspend fun adjustInstallStep(
    step: AdditionalInstallStep,
    toolInstance: ToolInstance,
    tempDir: Path,
    logsDir: Path,
    mappings: Map<String, String>,
  ): AdditionalInstallStep {
    // A step without intellijOptions is returned unchanged and no file is touched.
    val intellij = step.intellijOptions ?: return step
    
    val (adjustedStep, vmoptionsPath) = withVmoptionsPath(
      AdditionalInstallStepEnv(step),
      fileSystem,
      tempDir,
      toolInstance.getVmoptionsPath(),
    )
    // The path edited here may be one the step already supplied through its environment, not a
    // temp copy.
    vmOptionsManager.edit(vmoptionsPath) {
      // Sends the IDE's log output to logsDir, where cleanupInstallStep later looks for idea.log.
      setSystemProperty("idea.log.path", logsDir.toString())
      // A null or empty result skips applying, but the log path and the -agentlib removal still
      // happen.
      intellij.additionalVmoptionsContent(mappings).takeIf { it.isNotEmpty() }
        ?.let {
          val options = getOptions(it)
          applyVmOptions(options)
        }
      // Running after applyVmOptions means -agentlib entries are dropped whether they came from
      // the channel copy or from the extra content.
      removeOptionsByPrefix("-agentlib")
    }
    return adjustedStep
  }
  
  override suspend fun adjustInstallStepCommand(
    command: Command,
    toolInstance: ToolInstance,
    tempDir: Path,
    mappings: Map<String, String>,
  ): Command {
    val intellij = command.intellijOptions ?: return command
    // Unlike adjustInstallStep, a null content returns the command untouched, with no vmoptions
    // file and no log path.
    val vmoptionsContent = intellij.additionalVmoptionsContent(mappings) ?: return command
    
    val (adjustedCommand, vmoptionsPath) = withVmoptionsPath(
      CommandEnv(command),
      fileSystem,
      tempDir,
      toolInstance.getVmoptionsPath(),
    )
    vmOptionsManager.edit(vmoptionsPath) {
      vmoptionsContent.takeIf { it.isNotEmpty() }
        ?.let {
          val options = getOptions(it)
          applyVmOptions(options)
        }
      removeOptionsByPrefix("-agentlib")
    }
    return adjustedCommand
  }
  
  /**
   * For example, "  -Xmx2g\n\n -Dfoo=1 " gives ["-Xmx2g", "-Dfoo=1"].
   */
  private fun getOptions(vmoptionsContent: String): List<String> {
    return vmoptionsContent.lines().filter { !it.isBlank() }.map { it.trim() }
  }
  
  // Uses the vmoptions file already set in the environment; otherwise copies the channel
  // vmoptions into a temp file and points the environment variables at it.
  private suspend fun <Wrapped, Wrapper> withVmoptionsPath(
    env: Wrapper,
    fileSystem: FileSystem,
    tempDir: Path,
    channelVmOptionsPath: Path?,
  ): Pair<Wrapped, Path> where Wrapper : EnvPropertiesAccessWrapper<Wrapped, Wrapper> {
    val envIdeaVmoptionFile = env.additionalEnvironmentVariables[env_idea_vmoptions_file]
    if (envIdeaVmoptionFile != null) {
      // The existing path is used as is. Nothing is copied, and the wrapped object comes back
      // without new variables.
      return env.flush() to envIdeaVmoptionFile.toPath()
    }
    val tempVmoptionsPath = tempDir.resolve(generateVmOptionsName("temp"))
    // If the channel path is null or does not exist, nothing is copied, yet the temp path is still
    // set in the environment and returned.
    channelVmOptionsPath?.takeIf { fileSystem.exists(it) }
      ?.let { fileToRead ->
        val vmoptionsProvider = vmOptionsManager.createProvider(fileToRead)
        vmOptionsManager.edit(tempVmoptionsPath) {
          applyVmOptions(vmoptionsProvider.options)
        }
      }
    var updatedEnv = env
    // When the options name their own variable, both it and the generic variable point at the same
    // temp file.
    env.vmoptionsEnvironmentVariable?.let { updatedEnv += it to tempVmoptionsPath.toString() }
    updatedEnv += env_idea_vmoptions_file to tempVmoptionsPath.toString()
    return updatedEnv.flush() to tempVmoptionsPath
  }
  
  /**
   * The self-referencing type parameter lets plus return the concrete wrapper, so updatedEnv +=
   * keeps its type.
   */
  interface EnvPropertiesAccessWrapper<Wrapped, This : EnvPropertiesAccessWrapper<Wrapped, This>> {
    val additionalEnvironmentVariables: Map<String, String>
    val vmoptionsEnvironmentVariable: String?
    
    operator fun plus(env: Pair<String, String>): This
    fun flush(): Wrapped
  }
  
  @JvmInline
  value class AdditionalInstallStepEnv(private val step: AdditionalInstallStep) :
    EnvPropertiesAccessWrapper<AdditionalInstallStep, AdditionalInstallStepEnv> {
    override val additionalEnvironmentVariables: Map<String, String>
      get() = step.additionalEnvironmentVariables
    
    override val vmoptionsEnvironmentVariable: String?
      get() = step.intellijOptions?.vmoptionsEnvironmentVariable
    
    override fun plus(env: Pair<String, String>): AdditionalInstallStepEnv {
      // A new copy of the step is built each time. Adding a pair whose key is already in the map
      // replaces that key's value.
      return AdditionalInstallStepEnv(step.copy(additionalEnvironmentVariables = step.additionalEnvironmentVariables + env))
    }
    
    override fun flush(): AdditionalInstallStep {
      return step
    }
  }
  
  @JvmInline
  value class CommandEnv(private val command: Command) :
    EnvPropertiesAccessWrapper<Command, CommandEnv> {
    override val additionalEnvironmentVariables: Map<String, String>
      get() = command.additionalEnvironmentVariables
    
    override val vmoptionsEnvironmentVariable: String?
      get() = command.intellijOptions?.vmoptionsEnvironmentVariable
    
    override fun plus(env: Pair<String, String>): CommandEnv {
      return CommandEnv(command.copy(additionalEnvironmentVariables = command.additionalEnvironmentVariables + env))
    }
    
    override fun flush(): Command = command
  }
  
  companion object {
    /**
     * This resolves to IDEA64_VM_OPTIONS on Windows and to IDEA_VM_OPTIONS elsewhere.
     */
    private val env_idea_vmoptions_file = "IDEA${if (OS.isWindows) "64" else ""}_VM_OPTIONS"
  }
  
  override fun cleanupInstallStep(
    step: AdditionalInstallStep,
    logsDir: Path,
  ) {
    val ideaLog = logsDir.resolve("idea.log")
    // The opening and closing markers are logged at info level, while the file's lines go to
    // debug, each prefixed with the step id.
    Logger.info("${ideaLog.name} contents (logged in the debug level):")
    
    if (fileSystem.exists(ideaLog)) {
      val stepName = step.id
      fileSystem.source(ideaLog).buffer().use { source ->
        while (true) {
          // readUtf8Line returns null at end of file, which ends the loop. use then closes the
          // source.
          val line = source.readUtf8Line() ?: break
          Logger.debug("$stepName idea.log: ${line.trim()}")
        }
      }
    }
    Logger.info("${ideaLog.name} end contents")
  }
}
