/*
 * Exposes detected projects as a state flow whose value is the current collection.
 */
package com.jetbrains.toolbox.project

import kotlinx.coroutines.flow.StateFlow

interface ProjectDetector {

    val state: StateFlow<Collection<DetectedProject>>
}
