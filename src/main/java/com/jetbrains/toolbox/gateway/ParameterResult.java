/*
 * Immutable key and value pair delivered by the add-parameter dialog's future.
 */
package com.jetbrains.toolbox.gateway;

public record ParameterResult(String key, String value) {
}
