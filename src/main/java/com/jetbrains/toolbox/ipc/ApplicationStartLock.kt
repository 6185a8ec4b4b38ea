/*
 * Decides at startup whether this process becomes the main or a secondary instance. lockAndStart
 * picks the platform lock by OS type and, once it is acquired, asks IpcInstanceFactory for a main
 * IPC instance; otherwise it returns a secondary one. If the main IPC fails, the lock is released,
 * and an already running main instance makes this process a secondary instead of an error. Each
 * exit first starts tinylog with the flavor matching the outcome.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger

abstract class ApplicationStartLock {

    /**
     * Returns true if this process now holds the lock; a throw is logged and rethrown by
     * lockAndStart.
     */
    protected abstract fun tryAcquireMainInstance(): Boolean
    protected abstract fun releaseMainInstance()

    internal companion object {
        /**
         * This method tries to become the main instance in a platform-dependent way.
         * If the main instance has been acquired:
         * * Try creating and starting a main IPC instance.
         * ** If the IPC hasn't been started, release the lock.
         */
        suspend fun lockAndStart(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): IpcStartResult {
            val lock = when (OS.type) {
                OS.Type.Windows -> Win32ApplicationStartLock(logger)
                OS.Type.Linux,
                OS.Type.Mac      -> UnixApplicationStartLock(logger)
            }

            val isApplicationLockAcquired = try {
                lock.tryAcquireMainInstance()
            }
            catch (ex: Throwable) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                logger.error(ex) { "Failed to try acquiring the application lock" }
                throw ex
            }
            logger.info { "application lock acquired: $isApplicationLockAcquired" }

            if (!isApplicationLockAcquired) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                return ipcFactory.secondary()
            }
            val main = try {
                ipcFactory.main()
            }
            catch (ex: Throwable) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
                try {
                    logger.info { "Failed to start the main instance IPC, releasing the application lock" }
                    // Released before the failure is classified, so a failed main start never
                    // keeps the lock held.
                    lock.releaseMainInstance()
                }
                catch (ex: Throwable) {
                    logger.error(ex) { "Failed to release the application lock" }
                    throw ex
                }
                // On Windows the factory throws this when a live owner answers on the socket.
                if (ex is IpcMainInstanceIsAlreadyRunningException) {
                    logger.warn(ex) { "Application lock was acquired, but main instance is already running. Will be a secondary instance." }
                    return ipcFactory.secondary()
                }
                logger.error(ex) { "Failed to start the main instance IPC" }
                throw ex
            }
            logger.startLoggingWithTinyLog(AppFlavor.MainInstance)
            return main
        }
    }
}
