/*
 * Five status constants; declaration order fixes ordinals, from RUNNING at 0 to FAILURE at 4.
 */
package org.jetbrains.patronus.client.model

enum class RobotStatus {
    RUNNING,
    CANCELING,
    CANCELED,
    SUCCESS,
    FAILURE,
}
