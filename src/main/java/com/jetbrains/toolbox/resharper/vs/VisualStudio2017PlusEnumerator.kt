/*
 * Supplies the Visual Studio 2017+ installs that VisualStudio2017PlusDetector turns into
 * instances.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
interface VisualStudio2017PlusEnumerator {
  fun enumerateInstances(): Set<VisualStudio2017PlusInstance>
}
