/*
 * Encodes each provision mode as an operation type plus a forced flag, exposed only through
 * derived boolean checks; the permanent modes are forced, the once modes are not.
 */
package com.jetbrains.toolbox.enterprise.settings

import kotlinx.serialization.Serializable

@Serializable
public enum class ProvisionMode(private val operationType: ProvisionOperationType, private val forced: ProvisionForced) {
  REMOVE_PERMANENTLY(ProvisionOperationType.REMOVE, ProvisionForced.TRUE),
  ADD_PERMANENTLY(ProvisionOperationType.ADD, ProvisionForced.TRUE),

  REMOVE_ONCE(ProvisionOperationType.REMOVE, ProvisionForced.FALSE),
  ADD_ONCE(ProvisionOperationType.ADD, ProvisionForced.FALSE),

  /**
   * UNKNOWN has undefined type and flag, so all three checks return false.
   */
  UNKNOWN(ProvisionOperationType.UNDEFINED, ProvisionForced.UNDEFINED);

  public val isAddOperation: Boolean get() = operationType == ProvisionOperationType.ADD
  public val isRemoveOperation: Boolean get() = operationType == ProvisionOperationType.REMOVE
  public val isForced: Boolean get() = forced == ProvisionForced.TRUE

  public enum class ProvisionOperationType {
    UNDEFINED, ADD, REMOVE
  }

  public enum class ProvisionForced {
    UNDEFINED, TRUE, FALSE
  }
}
