/*
 * Collects Visual Studio 2017+ installs through a native callback, turning each reported value
 * into a string id, a trimmed display name, a BuildNumber and a path.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance
import okio.Path.Companion.toPath
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class VisualStudio2017PlusEnumeratorImpl : VisualStudio2017PlusEnumerator {
  override fun enumerateInstances(): Set<VisualStudio2017PlusInstance> {
    val result = mutableSetOf<VisualStudio2017PlusInstance>()
    // Any Throwable from the native call or from a conversion is logged, and the instances added
    // before the failure are still returned.
    try {
      NativeInteropWin32.INSTANCE.enumerateVisualStudio2017PlusInstances { instanceId, displayName, version, installPath ->
        result.add(VisualStudio2017PlusInstance(
          instanceId.toString(),
          displayName.toString().trim(),
          BuildNumber(version.toString()),
          installPath.toString().toPath()
        ))
      }
    } catch (t: Throwable) {
      Logger.warn(t, "Unable to enumerate Visual Studio 2017 instances")
    }
    return result
  }
}
