package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ToolPatch

/**
 * The shortest chain of patches leading from build [from] to build [to], each patch starting where
 * the one before it ends (breadth-first over [patchesByFrom], the patches keyed by their start
 * build); null when no chain reaches [to].
 */
internal fun findPatchSequence(from: BuildNumber, to: BuildNumber, patchesByFrom: Map<BuildNumber, List<ToolPatch>>): List<ToolPatch>? {
  val reachedBy = mutableMapOf<BuildNumber, ToolPatch?>(from to null)
  val queue = ArrayDeque(listOf(from))
  while (queue.isNotEmpty()) {
    val build = queue.removeFirst()
    if (build == to) {
      return generateSequence(reachedBy[to]) { reachedBy[it.buildNumberFrom] }.toList().reversed()
    }
    patchesByFrom[build].orEmpty().filter { it.buildNumberTo !in reachedBy }.forEach {
      reachedBy[it.buildNumberTo] = it
      queue.addLast(it.buildNumberTo)
    }
  }
  return null
}
