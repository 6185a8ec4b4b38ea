package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import org.jetbrains.annotations.VisibleForTesting

/**
 * The Query class represents a set of properties and operators that can be used to evaluate
 * specified queries on those properties.
 *
 * @property properties A map of property names to their values that the query can operate on.
 */
@VisibleForTesting
class Query(private val properties: Map<String, Any> = mapOf()) {
  /**
   * Mapping of operator to function
   */
  private val operators = mapOf<String, (Any, Any) -> Boolean>(
    "\$eq" to { a, b -> a.toString() == b.toString() },
    "\$ne" to { a, b -> a.toString() != b.toString() },
    "\$gt" to { a, b -> compareTo(a, b) > 0 },
    "\$gte" to { a, b -> compareTo(a, b) >= 0 },
    "\$lt" to { a, b -> compareTo(a, b) < 0 },
    "\$lte" to { a, b -> compareTo(a, b) <= 0 },
  )

  /**
   * Evaluate queries on the properties.
   *
   * @param query A map of property names to either a plain value that must equal the property,
   * or an object of operators with their operands and an optional `error_message`.
   * @return The error messages of all failed operator checks, or "Unknown requirements" for an
   * unknown property or operator, or a mismatched plain value.
   */
  fun evaluate(query: Map<String, JsonElement>): List<String> {
    val errorList = mutableListOf<String>()

    query.keys.forEach {
      // An unknown property stops evaluation and drops the errors already collected.
      if (!properties.keys.contains(it)) return listOf("Unknown requirements")

      val queryEntry = query[it]

      if (queryEntry is JsonObject) {
        queryEntry.keys.forEach key_loop@{ key ->
          // error_message is the text reported when a check fails, not an operator
          if (key == "error_message") return@key_loop
          if (!operators.containsKey(key)) return listOf("Unknown requirements")

          val operation = operators.getValue(key)
          val operand = properties.getValue(it)
          // The property is the left operand, so {"$gt": "5"} means property > 5. A null operand
          // is compared as "".
          val comparisonString = queryEntry[key]?.jsonPrimitive?.contentOrNull ?: ""

          if (!operation(operand, comparisonString)) {
            val errString = queryEntry["error_message"]?.jsonPrimitive?.contentOrNull ?: ""
            // "$value" becomes the property value: "needs 5, has $value" with 3 gives "needs 5,
            // has 3". Without error_message an empty string is added.
            errorList.add(errString.replace("\$value", operand.toString()))
          }
        }
      } else {

        val queryString = queryEntry?.jsonPrimitive?.contentOrNull ?: ""

        // A plain value is checked for string equality, and a mismatch stops evaluation like an
        // unknown key.
        if (operators.getValue("\$eq")(properties[it] ?: "", queryString).not()) return listOf("Unknown requirements")
      }
    }
    return errorList
  }

  private fun compareTo(self: Any, other: Any): Int {
    // An Int on either side forces numeric order: 10 against "9" gives 10 > 9, where text order
    // would put "10" first. A non-numeric string throws NumberFormatException.
    if (self is Int || other is Int) return self.toInt().compareTo(other.toInt())
    if (self is BuildNumber || other is BuildNumber) return self.toVersion().compareTo(other.toVersion())

    return self.toString().compareTo(other.toString())
  }

  private fun Any.toInt(): Int {
    return when (this) {
      is Number -> toInt()
      is String -> Integer.parseInt(this, 10)
      else -> 0
    }
  }

  private fun Any.toVersion(): BuildNumber {
    return when (this) {
      is BuildNumber -> this
      is String -> BuildNumber(this)
      else -> BuildNumber.ZERO
    }
  }
}
