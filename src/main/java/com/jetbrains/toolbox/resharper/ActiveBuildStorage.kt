package com.jetbrains.toolbox.resharper

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.resharper.model.ReSharperToolExtension

import org.jetbrains.annotations.VisibleForTesting

/** Stores the currently 'active' build of a ReSharper tool extension. */
@VisibleForTesting
interface ActiveBuildStorage {
  /**
   * A null result means no active build is known for this installation, so callers must handle it.
   */
  suspend fun getActiveBuild(installation: ReSharperToolExtension): BuildNumber?

  suspend fun setActiveBuild(installation: ReSharperToolExtension, version: BuildNumber)
}
