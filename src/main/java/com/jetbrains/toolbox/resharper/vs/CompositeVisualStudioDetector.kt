/*
 * Merges the results of several detectors into one set, so an instance reported by more than one
 * detector appears once under data class equality.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
class CompositeVisualStudioDetector(private val detectors: List<VisualStudioDetector>) : VisualStudioDetector {
  override fun detectVisualStudioInstances(): Set<VisualStudioInstance> {
    return detectors.flatMap { it.detectVisualStudioInstances() }.toSet()
  }
}
