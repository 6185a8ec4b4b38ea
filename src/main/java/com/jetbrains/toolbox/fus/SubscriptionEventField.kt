/*
 * Event field that reports a SubscriptionId as its string value. Its validation rule is taken from
 * a string validator whose allowed values are the values of all SubscriptionId.registry entries.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId

class SubscriptionEventField(override val name: String) : PrimitiveEventField<SubscriptionId>() {
  override val description: String?
    get() = null
  /**
   * The validator is set up during construction; it gets this field's name and a null description.
   */
  private val validator =
    StringEventField.ValidatedByAllowedValues(name, description, SubscriptionId.registry.all.map { it.value })

  override val validationRule: List<String>
    get() = validator.validationRule

  override fun getValue(value: SubscriptionId): FieldValue = FieldValue.of(value.value)
}
