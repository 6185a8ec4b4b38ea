/*
 * Sends log calls through one of two paths, switched by the synchronized isTinylogEnabled flag.
 * Before tinylog is running, each call is printed to the console as a fixed-width line and also
 * queued as a LogEntry. After that, calls go straight to tinylog. startLoggingWithTinyLog must run
 * once: it lets the subclass configure tinylog and checks the slf4j factory, provider and writers.
 * It then flips the flag, logs build, OS and environment details, replays the queued entries, and
 * prunes old log files that sit beside the new one.
 */
package com.jetbrains.toolbox.log

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import com.jetbrains.toolbox.common.blurTokens
import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.logging.bootstrap.ToolboxSlf4jServiceProvider
import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.text.RegexOption
import okio.Path
import org.slf4j.LoggerFactory
import org.slf4j.helpers.NOPLoggerFactory
import org.tinylog.Level
import org.tinylog.Level.DEBUG
import org.tinylog.Level.ERROR
import org.tinylog.Level.INFO
import org.tinylog.Level.OFF
import org.tinylog.Level.TRACE
import org.tinylog.Level.WARN
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry
import org.tinylog.runtime.RuntimeProvider
import org.tinylog.slf4j.ModernTinylogLoggerFactory
import org.tinylog.slf4j.TinylogSlf4jServiceProvider
import org.tinylog.writers.Writer

abstract class BootstrapLogger(private val appStartInfo: ApplicationStartInfo) {

  var defaultLogLevel: String = "info"

  /**
   * Concurrent so any thread can append before the switch. startLoggingWithTinyLog replays it in
   * insertion order.
   */
  val messages: Queue<LogEntry> = ConcurrentLinkedQueue()

  /**
   * Every level method reads this on each call. In the shown code only startLoggingWithTinyLog
   * sets it, to true.
   */
  @get:Synchronized
  @set:Synchronized
  open var isTinylogEnabled: Boolean = false

  /**
   * Resolved on first access and cached, and null when the registered provider is some other type.
   * isTraceEnabled only reaches it once the flag is true, and startLoggingWithTinyLog first reads
   * it after configureTinyLog.
   */
  private val toolboxLoggingProvider: ToolboxLoggingProvider? by lazy<ToolboxLoggingProvider?> {
    ProviderRegistry.getLoggingProvider() as? ToolboxLoggingProvider
  }

  fun isTraceEnabled(): Boolean = appStartInfo.isTrace ||
                                  (isTinylogEnabled && toolboxLoggingProvider?.level == Level.TRACE)

  /**
   * Builds the console line for the bootstrap path. The LogEntry kept in the queue builds its own
   * separate prefix.
   */
  fun writeln(level: Level, message: String) {
    val dateTimePattern = "HH:mm:ss.SSS"
    val timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern(dateTimePattern))

    // Given this class's name, tinylog reports the first frame outside BootstrapLogger. The level
    // methods are inline, so their writeln call sits in the caller's own code.
    val callerClassName = RuntimeProvider.getCallerClassName(BootstrapLogger::class.java.name)
    val callerName = callerClassName.substringAfterLast(".")

    // Pads, then cuts, to exactly 5 characters: "INFO" becomes "INFO ", and "DEBUG" is unchanged.
    // Thread and caller names get the same treatment at 25.
    val levelStr = level.name.padEnd(5).take(5)
    val name = Thread.currentThread().name
    val threadName = name.padEnd(25).take(25)
    val callerNameStr = callerName.padEnd(25).take(25)
    // Produces lines such as "12:03:04.567 | INFO  | main … | Main … | started".
    writelnNoTinylog("$timestamp | $levelStr | $threadName | $callerNameStr | $message")
  }

  /**
   * Open so subclasses can send bootstrap output somewhere other than stdout.
   */
  protected open fun writelnNoTinylog(message: String) {
    println(message)
  }

  inline fun info(message: String) {
    if (isTinylogEnabled) {
      Logger.info(message)
    } else {
      messages.add(LogEntry(INFO, message))
      writeln(INFO, message)
    }
  }

  inline fun debug(exception: Throwable?, message: String) {
    if (isTinylogEnabled) {
      if (exception != null) Logger.debug(exception, message) else Logger.debug(message)
    } else {
      messages.add(LogEntry(DEBUG, message, exception))
      // Debug and warn print only the exception's toString, while error prints the full stack
      // trace.
      val exceptionInfo = if (exception == null) "" else "\n${exception}"
      writeln(DEBUG, message + exceptionInfo)
    }
  }

  inline fun trace(message: String) {
    // Checked before both branches, so disabled trace messages are neither buffered nor sent to
    // tinylog.
    if (!isTraceEnabled()) return
    if (isTinylogEnabled) {
      Logger.trace(message)
    } else {
      messages.add(LogEntry(TRACE, message))
      writeln(TRACE, message)
    }
  }

  inline fun warn(exception: Throwable?, message: String) {
    if (isTinylogEnabled) {
      when (exception) {
        null -> Logger.warn(message)
        else -> Logger.warn(exception, message)
      }
    } else {
      messages.add(LogEntry(WARN, message, exception))
      val exceptionInfo = if (exception == null) "" else "\n${exception}"
      writeln(WARN, message + exceptionInfo)
    }
  }

  inline fun error(exception: Throwable?, message: String = "") {
    if (isTinylogEnabled) {
      when (exception) {
        null -> Logger.error(message)
        else -> Logger.error(exception, message)
      }
    } else {
      messages.add(LogEntry(level = ERROR, message = message, exception = exception))
      val exceptionInfo = if (exception == null) "" else "\n${exception.stackTraceToString()}"
      writeln(ERROR, message + exceptionInfo)
    }
  }

  // The same calls with the message built lazily or given first, as callers write them.
  fun info(message: () -> String) = info(message())
  fun debug(message: String, exception: Throwable? = null) = debug(exception, message)
  /**
   * A null message is logged as an empty string.
   */
  fun warn(message: String?, exception: Throwable? = null) = warn(exception, message.orEmpty())
  fun warn(exception: Throwable?, message: () -> String) = warn(exception, message())
  fun error(message: String?, exception: Throwable? = null) = error(exception, message.orEmpty())
  fun error(exception: Throwable?, message: () -> String) = error(exception, message())

  /**
   * Compared as a set of classes against the writers tinylog reports for ERROR level.
   */
  protected abstract val expectedWriters: List<Class<out Writer>>
  /**
   * The returned path is printed and later used to find sibling files to prune.
   */
  abstract fun configureTinyLog(appFlavor: AppFlavor): Path

  open fun startLoggingWithTinyLog(appFlavor: AppFlavor) {
    // A second call fails with IllegalArgumentException before anything is reconfigured.
    require(!isTinylogEnabled) { "Doesn't make any sense to start real logging twice" }

    // The flag is still false here, so this line is printed and queued, and then replayed below.
    info("instance type: $appFlavor")

    val logFile = configureTinyLog(appFlavor)

    val tinylogSlf4jServiceProvider = TinylogSlf4jServiceProvider()
    ToolboxSlf4jServiceProvider.initializeWithDelegate(tinylogSlf4jServiceProvider)

    val slf4jLoggerFactory = LoggerFactory.getILoggerFactory()
    require(slf4jLoggerFactory !is NOPLoggerFactory) {
      "Logging is misconfigured. slf4j has a no-op factory: ${slf4jLoggerFactory::class.java.canonicalName}"
    }
    require(slf4jLoggerFactory is ModernTinylogLoggerFactory) {
      "Logging is misconfigured. Unexpected slf4j logger factory. Expected '${ModernTinylogLoggerFactory::class.java.canonicalName}', actual '${slf4jLoggerFactory::class.java.canonicalName}'"
    }
    // This is the first read of the lazy provider, so it sees tinylog as configured just above.
    require(toolboxLoggingProvider != null) {
      "Logging is misconfigured. ToolboxLoggingProvider is not available, actual provider is ${ProviderRegistry.getLoggingProvider()::class.java.canonicalName}"
    }

    val configuredWritersForDefaultTagAndErrorLevel =
      toolboxLoggingProvider!!.getConfiguredWritersForDefaultTagAndErrorLevel(0, ERROR)

    val actualWriters = configuredWritersForDefaultTagAndErrorLevel.map { it::class.java }.toSet()
    // Equal sizes plus a full intersection means the sets match exactly. Expecting {A, B} but
    // finding {A, C} gives an intersection of 1 and fails.
    require(
      actualWriters.size == expectedWriters.size && actualWriters.intersect(expectedWriters.toSet())
        .size == expectedWriters.size
    ) {
      "Logging is misconfigured. Expected to find exactly these writers '${expectedWriters.joinToString { it.canonicalName }}', but got '${
        actualWriters.joinToString {
          it.canonicalName
        }
      }'"
    }

    // Still on the bootstrap path, so this line becomes the last queued entry.
    info("Logging to $logFile")

    // From here on, every level method goes straight to tinylog, so the next line is not queued.
    isTinylogEnabled = true

    info("Logging configuration verified: slf4j logger factory is correct, tinylog logging provider is correct, expected writers are present.")

    // Pushes out pending console output before tinylog writes the banner and the replay.
    System.out.flush()
    System.err.flush()

    dumpApplicationInfo()

    // The count includes the two entries queued by this method itself.
    Logger.info("Dumping bootstrap log entries (${messages.size} total): ")

    // Each replayed message already carries its original timestamp and caller prefix from
    // LogEntry.
    messages.forEach { entry ->
      when (entry.level) {
        TRACE -> Logger.trace(entry.message)

        DEBUG -> when (entry.exception) {
          null -> Logger.debug(entry.message)
          else -> Logger.debug(entry.exception, entry.message)
        }

        INFO -> Logger.info(entry.message)
        WARN -> when (entry.exception) {
          null -> Logger.warn(entry.message)
          else -> Logger.warn(entry.exception, entry.message)
        }

        ERROR -> when (entry.exception) {
          null -> Logger.error(entry.message)
          else -> Logger.error(entry.exception, entry.message)
        }

        // LogEntry's init never admits OFF, so such entries cannot be in the queue.
        OFF -> throw IllegalStateException("Unsupported logging level: ${entry.level}")
      }
    }
    // Pruning problems only produce a warning and never abort startup.
    try {
      removeExcessSecondaryLogs(logFile)
    } catch (e: Throwable) {
      Logger.warn(e, "Failed to remove excess secondary instance logs")
    }
  }

  private fun dumpApplicationInfo() {
    Logger.info("===========================================================")
    Logger.info("${Build.applicationFullNameVersion}${if (Build.isSNAPSHOT) "-SNAPSHOT " else ""} built on ${Build.buildDate.toISOString()} is starting")
    Logger.info("Git Commit: ${Build.commitHash}")
    val osName = System.getProperty("os.name")
    // A failure reading this property is logged as an empty version instead of ending the dump.
    val jreVersion = try {
      System.getProperty("java.runtime.version")
    } catch (e: Throwable) {
      ""
    }
    Logger.info("OS: $osName, JRE: $jreVersion")
    Logger.info("Executable: ${OS.getApplicationExecutable()}")
    Logger.info("Arguments: ${appStartInfo.arguments.blurTokens()}")

    Logger.info("=== Environment variables ===")
    // Matched case-insensitively against the variable name: API_Token is masked and its value is
    // never printed.
    val sensitiveVariableRE = "SECRET|PASSWORD|TOKEN|CREDENTIAL".toRegex(RegexOption.IGNORE_CASE)
    try {
      // Sorting the map gives a stable alphabetical dump.
      System.getenv().toSortedMap().forEach { (name, value) ->
        if (sensitiveVariableRE.containsMatchIn(name)) {
          Logger.info("[sensitive] $name = ******")
        } else {
          Logger.info("$name = $value")
        }
      }
    } catch (t: Throwable) {
      // Any failure is logged, and the closing marker is still written.
      Logger.error(t)
    }
    Logger.info("=== end of environment variables ===")
  }

  // Keeps the 50 most recently modified files next to our log file and deletes the rest
  private fun removeExcessSecondaryLogs(
    ourLogFile: Path
  ) {
    val parent = ourLogFile.parent
    // A path with no directory part has no siblings to scan.
    if (parent == null) {
      Logger.warn("No parent dir for $ourLogFile, can't clean secondary instance logs")
      return
    }
    // list() can return null; orEmpty turns that into no files.
    val files = parent.toFile()
      .list()
      .orEmpty()
      .mapNotNull {
        // Our own log file is never a candidate, so it survives alongside the 50 newest others.
        // With 53 other files, the 3 oldest are deleted.
        if (it == ourLogFile.name) return@mapNotNull null
        parent.resolve(it).toFile().takeIf(File::isFile)
      }
      .sortedByDescending(File::lastModified)
      .drop(50)
    if (files.isNotEmpty()) {
      Logger.debug("Cleaning excess secondary instance logs from $parent")
    }
    files.forEach {
      try {
        when {
          // delete() reports failure by returning false instead of throwing. The catch covers
          // exceptions such as security errors.
          !it.delete() -> Logger.debug("$it: not deleted")
          else -> Logger.debug("$it: deleted")
        }
      } catch (e: Throwable) {
        Logger.warn(e, "Failed to delete: $it")
      }
    }
  }

  /**
   * A queued bootstrap record, replayed through tinylog at its original level.
   */
  class LogEntry(
    val level: Level,
    message: String,
    val exception: Throwable? = null,
  ) {
    init {
      // TRACE and INFO entries must have no exception; DEBUG, WARN and ERROR may have one; OFF
      // throws here.
      when (level) {
        TRACE, INFO -> require(exception == null)
        DEBUG, WARN, ERROR -> {}
        OFF -> throw IllegalStateException("Unsupported logging level: $level")
      }
    }

    /**
     * Computed once at construction, so the replayed text keeps the time and caller of the
     * original call. An example is "12:03:04.567 | Main | started".
     */
    val message = run {
      val dateTimePattern = "HH:mm:ss.SSS"
      val timestamp = LocalTime.now().format(DateTimeFormatter.ofPattern(dateTimePattern))

      // Reports the first frame outside LogEntry, which is the code that built the entry.
      val callerClassName = RuntimeProvider.getCallerClassName(LogEntry::class.java.name)
      val callerName = callerClassName.substringAfterLast(".")

      "$timestamp | $callerName | $message"
    }
  }
}
