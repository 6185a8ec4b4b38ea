/*
 * Event field that reports an ApplicationType by its value. Its validation rule comes from a
 * string validator whose allowed values are the values of all ToolEntry.registry entries, so a
 * reported value passes only if some registered ToolEntry has it.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.FieldValue
import com.jetbrains.fus.reporting.schema.PrimitiveEventField
import com.jetbrains.fus.reporting.schema.StringEventField
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.subscription.ToolEntry

class SubscriptionToolEventField(override val name: String) : PrimitiveEventField<ApplicationType>() {
  override val description: String?
    get() = null
  /**
   * The allowed values come from ToolEntry.registry, not from ApplicationType.
   */
  private val validator =
    StringEventField.ValidatedByAllowedValues(name, description, ToolEntry.registry.all.map { it.value })

  override val validationRule: List<String>
    get() = validator.validationRule

  override fun getValue(value: ApplicationType): FieldValue = FieldValue.of(value.value)
}
