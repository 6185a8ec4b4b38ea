package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudioInstance

/**
 * A source of detected Visual Studio instances, returned as a set.
 */
interface VisualStudioDetector {
  fun detectVisualStudioInstances(): Set<VisualStudioInstance>
}
