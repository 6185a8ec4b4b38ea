/*
 * Choices for test reference updates: follow the push mode, or do no update.
 */
package org.jetbrains.patronus.client.model

enum class TestReferenceUpdateMode {
  INHERIT_PUSH_MODE,
  NO_UPDATE
}
