/*
 * Pairs display text with a callback action and an isRepeatable flag that defaults to false.
 */
package com.jetbrains.toolbox.gateway.impl

class ProblemFix(
  val text: String,
  val action: () -> Unit,
  val isRepeatable: Boolean = false,
)
