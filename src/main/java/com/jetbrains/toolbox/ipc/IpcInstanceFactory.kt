package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.nio.file.Files
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.tinylog.Level

/**
 * Both main and secondary instances of Toolbox App use a special IPC socket to communicate with each other.
 *
 * The main instance owns and creates the socket.
 * The secondary instance sends a message to the socket.
 */
class IpcInstanceFactory(
    private val logger: BootstrapLogger,
    private val pid: Long,
    socketOkioPath: okio.Path,
    private val socketTimeout: Duration = 5.seconds
) {

    private val socketPath = socketOkioPath.toNioPath()

    init {
        // The message lambda runs only on failure, so logging starts before the
        // IllegalArgumentException propagates.
        require(UnixDomainSocketsUtil.isValidPath(socketOkioPath)) {
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            "Unix domain socket path is too long: ${socketPath.toAbsolutePath().toString()}"
        }
    }

    fun secondary(): SecondaryInstance {
        return SecondaryInstance(logger, pid, socketPath, socketTimeout)
    }

    /**
     * Try to bind a server socket channel to the UDS at a specified path.
     *
     * 1. Acquire the server socket channel
     * 2. Create [MainInstanceImpl]
     *
     * If the channel can't be acquired, a [SecondaryInstance] asks the owner of the *socket file* for its pid.
     * If it answers, a main instance is already running; if the connection is refused,
     * the stale socket file is deleted and the binding is retried.
     */
    suspend fun main(selfCheckInterval: Duration = 10.seconds): MainInstance {
        logger.info { "pid: $pid" }

        val retryCount = 10
        // Each attempt either returns, throws, or deletes a stale socket file and tries binding
        // again.
        for (retry in 1..retryCount) {
            val channel =
                try {
                    MainInstanceImpl.tryGetServerChannel(logger, socketPath)
                }
                catch (ex: IpcUdsNotSupportedException) {
                    logger.warn(ex) {
                        "UDS is not supported on this platform," +
                        " will use a no-op main instance. No external messages will be received."
                    }
                    return MainInstanceNoOpFake(logger)
                }

            // A null channel means binding failed, so the socket's owner is probed below.
            channel?.let {
                logger.info { "Instance type: main" }
                logger.info { "Acquired server channel" }
                return MainInstanceImpl(logger, pid, it, socketPath, socketTimeout, selfCheckInterval)
            }

            try {
                logger.info { "checking if the main instance is alive" }
                // A pid reply proves a main instance is listening; a ConnectException means nobody
                // is.
                val mainInstancePid = SecondaryInstance(logger, pid, socketPath, socketTimeout)
                    .getMainInstancePid(logLevel = Level.TRACE)

                // This exception type is used to tell that the app is already running,
                // the exception should not be treated as an error in this scenario
                if (OS.isWindows) {
                    // lockAndStart releases the lock and returns a secondary instance for this
                    // exception type.
                    throw IpcMainInstanceIsAlreadyRunningException(mainInstancePid)
                }

                // Off Windows this IllegalStateException is rethrown by lockAndStart rather than
                // becoming secondary.
                error("main instance is alive (pid=$mainInstancePid), cannot bind twice")
            }
            catch (_: ConnectException) {
                // No listener, so the file is left over; removing it lets the next bind succeed.
                Files.deleteIfExists(socketPath)
            }
        }
        // Reached only when all 10 attempts ended in ConnectException.
        error("failed to bind or exchange healthcheck message with the main instance in $retryCount attempts")
    }

    internal companion object {
        /**
         * 16 * 1024 = 16384 bytes.
         */
        const val BUFFER_CAPACITY = 16 * 1024
    }
}
