/*
 * Orders string-keyed pairs by their key alone, ignoring the value.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

class PrepareDeployScriptComparator<T> : Comparator<Pair<String, T>> {
  override fun compare(a: Pair<String, T>, b: Pair<String, T>) =
    compareValues(a.first, b.first)
}
