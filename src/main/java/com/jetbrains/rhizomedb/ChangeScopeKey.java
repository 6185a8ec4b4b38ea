/*
 * A marker key type for open maps that adds no members to Key.
 */
package com.jetbrains.rhizomedb;

import fleet.util.openmap.Key;

public interface ChangeScopeKey extends Key {
}
