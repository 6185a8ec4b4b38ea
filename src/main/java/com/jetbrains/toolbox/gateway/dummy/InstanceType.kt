/*
 * Declares three instance sizes, in the order Big, Large, Huge.
 */
package com.jetbrains.toolbox.gateway.dummy

enum class InstanceType {
  Big,
  Large,
  Huge
}
