/*
 * Configures tinylog at startup with a size-rolled log file in the logs directory and, in debug
 * mode, a console writer. expectedWriters reports which writer classes the BootstrapLogger base
 * should find. configureTinyLog sets the levels, formats and a file name pattern chosen by app
 * flavor, then returns that pattern as a path.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.log.BootstrapLogger
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.configuration.Configuration
import org.tinylog.writers.ConsoleWriter
import org.tinylog.writers.RollingFileWriter
import org.tinylog.writers.Writer

class AppBootstrapLogger(
    private val commandLine: CommandLine,
    private val logsDirectory: Path,
) : BootstrapLogger(commandLine) {

    /**
     * Because this is a getter, the list is rebuilt from commandLine on each access.
     */
    override val expectedWriters: List<Class<out Writer>> get() = buildList {
        add(RollingFileWriter::class.java)

        if (commandLine.isDebug) {
            add(ConsoleWriter::class.java)
        }
    }

    override fun configureTinyLog(appFlavor: AppFlavor): Path {

        // toolboxLevel holds the level chosen by command-line flags, where trace takes precedence
        // over debug, which takes precedence over defaultLogLevel.
        Configuration.set("toolboxLevel",  if (commandLine.isTrace) "trace" else if (commandLine.isDebug) "debug" else defaultLogLevel )
        Configuration.set("level", "trace")

        // The console writer is set up only in debug mode and only when stdio logging is not
        // disabled.
        if (commandLine.isDebug && !commandLine.disableStdioLogging) {
            Configuration.set("writer2", "console")
            val prefix: String = if (Build.isSNAPSHOT) {
                // snapshot builds log only the time, without the process id
                "{date:HH:mm:ss.SSS}"
            }
            else  {
                // colored process id followed by the full date
                "\u001B[37m{pid}\u001B[0m {date:yyyy-MM-dd HH:mm:ss.SSS}"
            }

            // ANSI escape sequences style the level, thread and class name, and size= pads each
            // field to a fixed width so the columns line up.
            Configuration.set("writer2.format", "$prefix \u001B[1m{level|size=5}\u001B[0m \u001B[34m{thread|size=13}\u001B[0m \u001B[1m{class-name|size=25}\u001B[0m {context: prefix}{message}")
        }

        Configuration.set("writer1", "rolling file")
        val logfileSizeLimit = "5mb"
        // Starts a new file once the current one reaches 5 MB.
        Configuration.set("writer1.policies", "size: $logfileSizeLimit")
        // Every line starts with the TOOLBOX_VERSION system property, and the template inserts
        // null when that property is unset.
        Configuration.set("writer1.format", "${System.getProperty("TOOLBOX_VERSION")} {pid} {date:yyyy-MM-dd HH:mm:ss.SSS} {level|size=5} {thread|size=13} {class-name|size=25} {context: prefix}{message}")


        // Main and frontend instances each reuse one fixed name across runs. Each secondary
        // instance gets its own name under secondary, built from a millisecond timestamp plus the
        // process id.
        val prefix = when (appFlavor) {
            AppFlavor.MainInstance -> logsDirectory.resolve("toolbox")
            AppFlavor.SecondaryInstance -> {
                val dateTimePattern = "yyyyMMdd.HHmmss.SSS"
                val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(dateTimePattern))
                val subDir = logsDirectory.resolve("secondary")
                subDir.resolve("toolbox.$timestamp.${ProcessHandle.current().pid()}")
            }
            AppFlavor.Frontend -> logsDirectory.resolve("toolbox-ui")
        }

        // The rolling writer fills {count} with a counter, writer1.latest gives a fixed name for
        // the newest log, and up to 100 backups are kept.
        Configuration.set("writer1.file", "$prefix.{count}.log")
        Configuration.set("writer1.latest", "$prefix.latest.log")
        Configuration.set("writer1.charset", "UTF-8")
        Configuration.set("writer1.backups", "100")

        // Returns the pattern rather than a resolved file, so the path still contains {count},
        // such as logs/toolbox.{count}.log for the main instance.
        return Configuration.get("writer1.file").toPath()
    }
}
