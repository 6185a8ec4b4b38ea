package com.jetbrains.toolbox.openssh

/**
 * Interface that abstracts the location of OpenSSH on different operating systems.
 * Implementations are expected to probe common places where OpenSSH binaries can be found.
 */
interface CommonOpenSshPathsProvider {

  /**
   * Returns all discovered SSH executable paths found in standard installation locations.
   *
   * A result set may be empty if none are found. On Windows, the PATH and common install locations are probed,
   * for example when installing OpenSSH as a capability and when installing git. On Linux and Mac, the only
   * location searched is the system PATH (looks for just "ssh").
   */
  val paths: List<SshExecutable>

  /**
   * The recommended SSH executable to use.
   *
   * This will be the "ssh" found on the PATH, otherwise an [SshExecutableType.OPENSSH_WINDOWS] type SSH executable,
   * otherwise the first discovered one.
   *
   * This property may return null if none of the standard locations have SSH binaries.
   */
  val defaultRecommendedExecutable: SshExecutable?
}
