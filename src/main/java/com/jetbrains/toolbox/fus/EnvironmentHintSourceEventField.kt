/*
 * Defines a string usage-statistics event field whose values are reported unchanged and checked
 * against two validation rules.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField

class EnvironmentHintSourceEventField(override val name: String) : PrimitiveEventField<String>() {
  override val description: String? get() = null
  /**
   * Allowed values come from the product enum or the inline ssh_config value.
   */
  override val validationRule: List<String> get() = listOf("{enum#product}", "{enum:ssh_config}")
  override fun getValue(value: String): FieldValue = FieldValue.of(value)
}
