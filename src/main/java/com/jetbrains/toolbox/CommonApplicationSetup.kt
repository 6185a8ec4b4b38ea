package com.jetbrains.toolbox

/**
 * Contains application setup steps that are common to all applications.
 */
object CommonApplicationSetup {

    /**
     * Initializes common system properties.
     */
    fun setupSystemProperties() {
        // Coroutines read these when their dispatchers are first created.
        System.setProperty("kotlinx.coroutines.io.parallelism", "32")

        System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")

        // True only on single-core machines.
        if (Runtime.getRuntime().availableProcessors() < 2) {
            // on single-core machines, cap the netty allocator's central queue capacity
            System.setProperty("io.netty.allocator.centralQueueCapacity", "2")
        }
    }
}
