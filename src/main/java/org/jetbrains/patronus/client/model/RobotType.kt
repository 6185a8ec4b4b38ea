/*
 * Six type constants; ordinals run from WEB_UI at 0 to CUSTOM at 5.
 */
package org.jetbrains.patronus.client.model

enum class RobotType {
    WEB_UI,
    SAFE_PUSH,
    SPACE_REVIEW_CHERRY_PICK,
    PATRONUS_CHERRY_PICK,
    SPACE_SAFE_MERGE,
    CUSTOM,
}
