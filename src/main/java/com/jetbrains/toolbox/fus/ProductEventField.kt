/*
 * Sends an ApplicationType to usage statistics as its toString text, which the schema checks
 * against the shared product enum.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.toolbox.feed.ApplicationType

/**
 * A tool's product id, validated against the shared product enum.
 */
class ProductEventField(override val name: String) : PrimitiveEventField<ApplicationType>() {
  override val description: String? get() = null
  override val validationRule: List<String> get() = listOf("{enum#product}")
  /**
   * The field value is the type's string form; no other data of the ApplicationType is sent.
   */
  override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.toString())
}
